package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Random;

/**
 * A list of primitive shorts backed by an array. Live elements occupy
 * `_data[_head]` up to (but excluding) `_data[_tail]`, so removing from the
 * front only moves the head index.
 */
public class ShortArrayList implements ShortList {
	protected short[] _data;
	protected int _head, _tail;
	protected static final int DEFAULT_CAPACITY = 10;
	protected volatile int modCount = 0;

	public final int getModCount() {
		return modCount;
	}

	public ShortArrayList() {
		this(DEFAULT_CAPACITY);
	}

	public ShortArrayList(int initialCapacity) {
		_data = new short[initialCapacity];
	}

	public ShortArrayList(final ShortCollection collection) {
		// The array holds exactly collection.size() elements, so the walk must visit no more
		// values than that.
		this(collection.size());
		collection.foreach(new ShortWalker() {

			public boolean walk(short value) {
				_data[_tail++] = value;
				return true;
			}
		});
	}

	/**
	 * Resize the _data array to meet the given capacity.
	 * 
	 * <p>
	 * The behavior of resize depends on the current size and _data capacity.
	 * <p>
	 * If the given capacity is larger than current capacity, the size of the
	 * new _data array will be `(oldcapacity * 3) / 2 + 1`, the elements in the
	 * old array will be copied to the new array. If `(oldcapacity * 3) / 2 + 1 <
	 * capacity`, capacity will be taken as the new _data capacity.
	 * <p>
	 * Otherwise, if there is not enough room after `_tail`, the elements are
	 * shifted to the start of the array so that `_head` becomes 0.
	 */
	public void ensureCapacity(int capacity) {
		if (capacity > _data.length) { // not enough capacity, grow the array
			int sz = size();
			// This parses as (length * 3) >> 1, so a length of 10 grows to 16, and a length of 0
			// grows to 1 unless `capacity` is larger.
			int newCap = (_data.length * 3 >> 1) + 1;
			if (newCap < capacity)
				newCap = capacity;
			short[] arr = new short[newCap];

			System.arraycopy(_data, _head, arr, 0, sz);
			_data = arr;
			_tail = sz;
			_head = 0;
			// Both growing and compacting bump modCount, so any iterator fails even though the
			// contents are unchanged.
			++modCount;
		} else { // still some capacity left, maybe need to shift the elements
					// to the start of the array
			int sz = size();
			// Compacts only when the free slots after `_tail` can't hold the extra elements. For
			// example, with length 10, `_head` 3 and `_tail` 10, adding one element moves 7
			// elements to index 0 so the write lands at 7.
			if (capacity - sz > (_data.length - _tail)) {
				System.arraycopy(_data, _head, _data, 0, sz);
				_tail = sz;
				_head = 0;
				++modCount;
			}
		}
	}

	public int size() {
		return _tail - _head;
	}

	public boolean isEmpty() {
		return _head == _tail;
	}

	public void trimToSize() {
		int sz = size();
		if (_data.length > sz) {
			// toArray copies only the live range, so the copy starts at index 0.
			_data = toArray();
			_head = 0;
			_tail = sz;
			++modCount;
		}
	}

	public boolean add(short o) {
		ensureCapacity(size() + 1);
		_data[_tail++] = o;
		++modCount;
		return true;
	}

	public boolean containsAll(ShortCollection collection) {
		return collection.foreach(new ShortWalker() {
			@Override
			public boolean walk(short value) {
				return ShortArrayList.this.contains(value);
			}
		});
	}

	public boolean containsAll(short[] values) {
		for (short o : values) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	public boolean addAll(final ShortCollection collection) {
		int sz = collection.size();
		if (sz == 0)
			return false;
		if (collection == this)
			return addAll(toArray());
		// Room is reserved before the walk, because the walker writes past `_tail` without
		// checking bounds.
		ensureCapacity(size() + sz);
		collection.foreach(new ShortWalker() {

			public boolean walk(short value) {
				_data[_tail++] = value;
				return true;
			}
		});
		++modCount;
		return true;
	}

	public boolean addAll(short[] c) {
		int sz = c.length;
		ensureCapacity(size() + sz);
		System.arraycopy(c, 0, _data, _tail, sz);
		_tail += sz;
		++modCount;
		return true;
	}

	public boolean retainAll(ShortCollection c) {
		int sz1 = size();
		// Unwanted elements at either end are dropped by moving `_head` or `_tail`. Only the
		// middle needs copying.
		while (_head < _tail && !c.contains(_data[_head])) {
			_head++;
		}
		while ((_head < _tail) && !c.contains(_data[_tail - 1])) {
			_tail--;
		}

		/*
		 * If there are more elements to be checked, call contains() on them.
		 * There is a premise that the `_head` and tail of useful elements will
		 * not be removed, so just checking elements in between of `_head` and
		 * tail is good enough.
		 */
		for (int i = _tail - 2; i > _head; --i) {
			if (!c.contains(_data[i])) {

				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
			}
		}

		if (sz1 != size()) {
			++modCount;
			if (_head == _tail) {
				// An emptied list starts again at index 0, so later adds use the whole array.
				_tail = _head = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A sorted copy of `vector` is searched, as Arrays.binarySearch requires.
	 */
	public boolean retainAll(short[] vector) {
		int sz1 = size();
		vector = vector.clone();
		Arrays.sort(vector);
		while (_head < _tail && Arrays.binarySearch(vector, _data[_head]) < 0) {
			_head++;
		}
		while ((_head < _tail) && Arrays.binarySearch(vector, _data[_tail - 1]) < 0) {
			_tail--;
		}

		for (int i = _tail - 2; i > _head; --i) {
			if (Arrays.binarySearch(vector, _data[i]) < 0) {

				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
			}
		}

		if (sz1 != size()) {
			++modCount;
			if (_head == _tail) {
				_tail = _head = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean removeAll(ShortCollection c) {
		int sz1 = size();
		while (_head < _tail && c.contains(_data[_head])) {
			_head++;
		}

		while ((_head < _tail) && c.contains(_data[_tail - 1])) {
			_tail--;
		}

		for (int i = _tail - 2; i > _head; --i) {
			if (c.contains(_data[i])) {

				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
			}
		}
		if (sz1 != size()) {
			++modCount;
			if (_head == _tail) {
				_tail = _head = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A sorted copy of `vector` is searched, as Arrays.binarySearch requires.
	 */
	public boolean removeAll(short[] vector) {
		int sz1 = size();
		vector = vector.clone();
		Arrays.sort(vector);
		while (_head < _tail && Arrays.binarySearch(vector, _data[_head]) >= 0) {
			_head++;
		}

		while ((_head < _tail) && (Arrays.binarySearch(vector, _data[_tail - 1]) >= 0)) {
			_tail--;
		}

		for (int i = _tail - 2; i > _head; --i) {
			if (Arrays.binarySearch(vector, _data[i]) >= 0) {

				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
			}
		}
		if (sz1 != size()) {
			++modCount;
			if (_head == _tail) {
				_tail = _head = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean removeAll(short value) {
		int sz1 = size();
		while (_head < _tail && _data[_head] == value) {
			_head++;
		}

		while ((_head < _tail) && (_data[_tail - 1] == value)) {
			_tail--;
		}

		for (int i = _tail - 2; i > _head; --i) {
			if (_data[i] == value) {

				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
			}
		}
		if (sz1 != size()) {
			++modCount;
			if (_head == _tail) {
				_tail = _head = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void add(short[] vector, int offset, int len) {
		ensureCapacity(size() + len);
		System.arraycopy(vector, offset, _data, _tail, len);
		_tail += len;
		++modCount;
	}

	public void insert(int pos, short value) {
		int sz = size();

		if (pos < 0 || pos > sz) {
			throw new ArrayIndexOutOfBoundsException(pos);
		}
		if (pos == sz) {
			add(value);
			return;
		}
		// With free slots before `_head`, inserting at the front needs no shifting.
		if (pos == 0 && _head > 0) { // Insert element on the head for free.
			_data[--_head] = value;
			++modCount;
			return;
		}

		// ensureCapacity may reset `_head` to 0, so the copy below must use the value it leaves.
		ensureCapacity(sz + 1);
		System.arraycopy(_data, _head + pos, _data, _head + pos + 1, _tail - _head - pos);
		++_tail;
		_data[_head + pos] = value;
		++modCount;
	}

	public void insert(int offset, short[] values) {
		insert(offset, values, 0, values.length);
	}

	public void insert(int offset, short[] src, int srcpos, int len) {
		int sz = size();

		if (offset < 0 || offset > sz) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
		if (offset == sz) {
			add(src, srcpos, len);
			return;
		}
		if (offset == 0 && _head >= len) {
			System.arraycopy(src, srcpos, _data, _head - len, len);
			_head -= len;
			++modCount;
			return;
		}
		// Indices are read after ensureCapacity, because it may move the elements so that `_head`
		// is 0.
		ensureCapacity(sz + len);

		System.arraycopy(_data, _head + offset, _data, _head + offset + len, _tail - _head - offset);
		_tail += len;
		System.arraycopy(src, srcpos, _data, _head + offset, len);

		++modCount;
	}

	public short get(int pos) {
		if (pos >= size()) {
			throw new ArrayIndexOutOfBoundsException(pos);
		} else {
			return _data[_head + pos];
		}
	}

	public short set(int pos, short value) {
		if (pos >= size()) {
			throw new ArrayIndexOutOfBoundsException(pos);
		}
		short ret = _data[_head + pos];
		if (ret != value) {
			_data[_head + pos] = value;
			++modCount;
		}
		return ret;
	}

	public void clear() {
		_head = _tail = 0;
		++modCount;
	}

	/**
	 * Removes only the first occurrence.
	 */
	public boolean remove(short obj) {
		for (int i = _head; i < _tail; ++i) {
			if (_data[i] == obj) {
				if (i == _head) { // removing the first one, can be done by
									// increasing `_head`.
					++_head;
				} else if (i == --_tail) { // removing the last element, by
											// decreasing the tail counter

				} else { // removing some element in the middle
					System.arraycopy(_data, i + 1, _data, i, _tail - i);
				}
				if (_head == _tail) {
					_head = _tail = 0; // balancing the _head and _tail
										// pointer
				}
				++modCount;
				return true;
			}
		}
		return false; // obj not found

	}

	public short removeAt(int pos) {
		if (pos < 0 || pos >= size()) { // out of range
			throw new ArrayIndexOutOfBoundsException(pos);
		} else {
			short ret = _data[_head + pos];

			if (pos == 0) {
				++_head;
			} else if (pos + _head == --_tail) {
				// removing the last element
			} else {
				System.arraycopy(_data, _head + pos + 1, _data, _head + pos, _tail - _head - pos);
			}

			if (_head == _tail) {
				_head = _tail = 0;
			}
			++modCount;
			return ret;
		}
	}

	public void remove(int pos, int len) {
		int sz = size();
		if ((pos < 0 || pos >= sz) || (len > sz)) {
			throw new ArrayIndexOutOfBoundsException(pos);
		}
		if (len <= 0) {
			throw new IllegalArgumentException("length must be greator than 0");
		}

		int posEndPlusOne = pos + len;
		// Removing a prefix only advances `_head`, and removing a suffix only lowers `_tail`.
		if (pos == 0) {
			_head += len;
		} else if (posEndPlusOne == sz) {
			_tail -= len;
		} else {
			System.arraycopy(_data, _head + posEndPlusOne, _data, _head + pos, _tail - _head - posEndPlusOne);
			_tail -= len;
		}

		if (_head == _tail) {
			_head = _tail = 0;
		}
		++modCount;
	}

	public void reverse() {
		for (int i = _head, j = _tail - 1; i < j; i++, --j) {
			swap0(i, j);
		}
		++modCount;
	}

	public void reverse(int fromPos, int toPos) {
		int sz = size();
		if (fromPos < 0 || fromPos >= sz) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		if (toPos > sz) {
			throw new ArrayIndexOutOfBoundsException(toPos);
		}
		if (fromPos > toPos) {
			throw new IllegalArgumentException("from cannot be greater than to");
		}

		for (int i = fromPos + _head, j = toPos + _head - 1; i < j; i++, --j) {
			swap0(i, j);
		}
		++modCount;
	}

	public void shuffle(Random rnd) {
		// Fisher–Yates: list position i-1 is swapped with a random position in [0, i), for i from
		// the size down to 2.
		for (int i = size(); i > 1; --i) {
			swap0(_head + i - 1, _head + rnd.nextInt(i));
		}
		++modCount;
	}

	protected void swap0(int i, int j) {
		short obj = _data[i];
		_data[i] = _data[j];
		_data[j] = obj;
	}

	public void swap(int i, int j) {
		int sz = size();
		if (i >= sz) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		if (j >= sz) {
			throw new ArrayIndexOutOfBoundsException(j);
		}
		swap0(_head + i, _head + j);
		++modCount;
	}

	public boolean foreach(ShortWalker walker) {
		for (int i = _head; i < _tail; ++i) {
			if (!walker.walk(_data[i])) {
				return false;
			}
		}
		return true;
	}

	public short[] toArray(int offset, int len) {
		int sz = size();
		if (offset < 0 || offset >= sz) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
		if (len <= 0) {
			throw new IllegalArgumentException("len must be greater than 0");
		}
		if (offset + len > sz) {
			throw new ArrayIndexOutOfBoundsException(offset + len);
		}
		short[] ret = new short[len];
		System.arraycopy(_data, _head + offset, ret, 0, len);
		return ret;
	}

	public short[] toArray() {
		int sz = size();
		short[] arr = new short[sz];
		System.arraycopy(_data, _head, arr, 0, sz);
		return arr;
	}

	public void sort() {
		Arrays.sort(_data, _head, _tail);
		++modCount;
	}

	public void sort(int fromPos, int toPos) {
		int sz = size();
		if (fromPos < 0 || fromPos >= sz) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		if (fromPos >= toPos) {
			throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
		}
		if (toPos > sz) {
			throw new ArrayIndexOutOfBoundsException(toPos);
		}
		Arrays.sort(_data, _head + fromPos, _head + toPos);
		++modCount;
	}

	public void fill(short value) {
		for (int i = _head; i < _tail; _data[i++] = value)
			;
		++modCount;
	}

	public void fill(int fromPos, int toPos, short value) {
		int sz = size();
		if (fromPos < 0 || fromPos >= sz) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		if (fromPos >= toPos) {
			throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
		}
		if (toPos > sz) {
			throw new ArrayIndexOutOfBoundsException(toPos);
		}

		int ifrom = fromPos + _head;
		int ito = toPos + _head;
		for (int i = ifrom; i < ito; _data[i++] = value)
			;
		++modCount;
	}

	private final int binarySearch0(int fromIndex, int toIndex, short key) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			// The unsigned shift keeps the midpoint right even if low + high overflows int.
			int mid = (low + high) >>> 1;
			short midVal = _data[mid];

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}

	/**
	 * The list must be sorted ascending. Array indices are made relative to `_head`. For a miss
	 * with `_head` 3 and low 5, the raw -6 becomes -3, meaning insertion point 2.
	 */
	public int binarySearch(short value) {
		int ret = binarySearch0(_head, _tail, value);
		if (ret >= 0) {
			return ret - _head;
		} else {
			return ret + _head;
		}
	}

	public int binarySearch(short value, int fromPos, int toPos) {
		int sz = size();
		if (fromPos < 0 || fromPos >= sz) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		if (fromPos >= toPos) {
			throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
		}
		if (toPos > sz) {
			throw new ArrayIndexOutOfBoundsException(toPos);
		}

		int ret = binarySearch0(_head + fromPos, _head + toPos, value);
		if (ret >= 0) {
			return ret - _head;
		} else {
			return ret + _head;
		}
	}

	public int indexOf(short what) {
		for (int i = _head; i < _tail; ++i) {
			if (_data[i] == what) {
				return i - _head; // real `_data` position minus the offset of a
									// empty spot on the head
			}
		}
		return -1;
	}

	public int indexOf(int fromPos, short what) {
		if (fromPos >= size()) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		for (int i = _head + fromPos; i < _tail; ++i) {
			if (_data[i] == what) {
				return i - _head; // real `_data` position minus the offset of a
									// empty spot on the head
			}
		}
		return -1;
	}

	public int lastIndexOf(short what) {
		for (int i = _tail - 1; i >= _head; --i) {
			if (_data[i] == what) {
				return i - _head; // real `_data` position minus the offset of a
									// empty spot on the head
			}
		}
		return -1;
	}

	public int lastIndexOf(int fromPos, short what) {
		if (fromPos >= size()) {
			throw new ArrayIndexOutOfBoundsException(fromPos);
		}
		int ifrom = _head + fromPos;
		for (int i = _tail - 1; i >= ifrom; --i) {
			if (_data[i] == what) {
				return i - _head; // real `_data` position minus the offset of a
									// empty spot on the head
			}
		}
		return -1;
	}

	public boolean contains(short obj) {
		for (int i = _head; i < _tail; ++i) {
			if (_data[i] == obj) {
				return true;
			}
		}
		return false;
	}

	public short max() {
		if (size() == 0) {
			throw new IllegalStateException("cannot find maximum of an empty list");
		}

		short mx = _data[_head];
		for (int i = _head + 1; i < _tail; ++i) {
			if (_data[i] > mx) {
				mx = _data[i];
			}
		}
		return mx;
	}

	public short min() {
		if (size() == 0) {
			throw new IllegalStateException("cannot find minimum of an empty list");
		}

		short mn = _data[_head];
		for (int i = _head + 1; i < _tail; ++i) {
			if (_data[i] < mn) {
				mn = _data[i];
			}
		}

		return mn;
	}

	/**
	 * Rotate the list.
	 * 
	 * <p>
	 * For example, if a list contains {1, 2, 3, 4, 5}, and rotate 1 position,
	 * the new list is {5, 1, 2, 3, 4}. If rotate -1 position, the new list is
	 * {2, 3, 4, 5, 1}.
	 * 
	 * <p>
	 * Elements are moved in place, following each cycle of positions until
	 * every element has been moved once.
	 */
	public void rotate(int n) {
		int sz = size();
		if (sz == 0) {
			return;
		}
		// In Java, % keeps the sign of n, so n = -1 with 5 elements gives -1, and adding the size
		// turns it into the equivalent right rotation of 4.
		int i = n % sz;
		if (i < 0) {
			i += sz;
		}
		if (i == 0) {
			return;
		}

		int start = 0;
		int moved = 0;
		while (moved != sz) {
			short carried = _data[_head + start];
			int j = start;
			do {
				j += i;
				if (j >= sz)
					j -= sz;
				short displaced = _data[_head + j];
				_data[_head + j] = carried;
				carried = displaced;
				++moved;
			} while (j != start);
			++start;
		}
		++modCount;
	}

	/**
	 * Starts one slot before `_head` and keeps its own copy of modCount. Its own remove() re-syncs
	 * that copy, and any other change to the list makes the next call throw.
	 */
	protected class InternalIterator implements ShortIterator {

		protected int _pos, modCount;
		protected boolean _found;

		protected InternalIterator() {
			_pos = _head - 1;
			modCount = ShortArrayList.this.modCount;
		}

		public boolean next() {
			_found = false;
			if (ShortArrayList.this.modCount != modCount) {
				throw new ConcurrentModificationException();
			}
			if (_pos < _tail - 1) {
				++_pos;
				_found = true;
				return true;
			} else {
				return false;
			}
		}

		public void remove() {
			if (!_found) {
				throw new IllegalStateException();
			}

			assert _pos < _tail;
			if (modCount != ShortArrayList.this.modCount) {
				throw new ConcurrentModificationException();
			}

			_found = false;

			if (_pos == _head) { // removing the first one, can be done by
									// increasing `_head`.
				++_head;
			} else if (_pos == --_tail) { // removing the last element, by
											// decreasing the tail counter

			} else { // in the middle
				// Stepping `_pos` back makes the next call to next() visit the element that was
				// just shifted into `_pos`.
				System.arraycopy(_data, _pos + 1, _data, _pos, _tail - _pos);
				--_pos;
			}

			if (_head == _tail) {
				// After the list empties, `_pos` 0 with `_tail` 0 makes next() return false.
				_head = _tail = _pos = 0;
			}

			++ShortArrayList.this.modCount;
			modCount = ShortArrayList.this.modCount;
		}

		public short value() {
			if (!_found) {
				// next() have not been called yet, or the allowed call of
				// next() were used up.
				throw new IllegalStateException();
			}
			assert _pos < _tail;
			if (modCount != ShortArrayList.this.modCount) {
				throw new ConcurrentModificationException();
			}

			// `_pos` is an index into `_data`, not a list position.
			return _data[_pos];
		}
	}

	public ShortIterator iterator() {
		return new InternalIterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); ++i) {
			// Every element is followed by a newline, including the last.
			sb.append(get(i)).append("\n");
		}
		return sb.toString();
	}
}
