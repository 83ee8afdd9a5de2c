package brivetix.collection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Random;

/**
 * List implementation based on a standard Java array that automatically grows
 * its capacity as needed to hold all its elements.
 * 
 * <p>
 * It implements the <a href=
 * "../../../brivetix/collection/ObjList.html"><code>ObjList</code> interface</a>
 * and allows for fast lookups at the cost of slow inserts and deletes (except
 * at the end of the list).
 * </p>
 * 
 * <p>
 * Iterators for objects in this List fail with a
 * <code>ConcurrentModificationException</code> if this List is modified other
 * than through the iterator itself while iterating over it.
 * </p>
 * 
 * @note This class only allows <b>non-null</b> Objects to be added to a list.
 * 
 * @doc-tags NULL-NOT-OK
 */
public class ObjArrayList<T> implements ObjList<T>
{
	// ===========================================================
	// Fields
	// ===========================================================

	protected Object _data[];
	/**
	 * Live elements occupy _data[_head, _tail), with 0 <= _head <= _tail <= _data.length. Slots
	 * outside that range are free.
	 */
	protected int _head;
	protected int _tail;
	protected final static int DEFAULT_CAPACITY = 10;

	/**
	 * @invariant modCount corresponds to the number of times a field is
	 *            modified in this list (in order to implement the fail fast
	 *            iterators).
	 * 
	 */
	protected volatile int modCount = 0;

	/**
	 * @return modCount
	 */
	public final int getModCount()
	{
		return modCount;
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Initializes an Empty Object Array.
	 */
	public ObjArrayList()
	{
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Initializes an Empty Object Array with an initial capacity of n.
	 * 
	 * @param n
	 *            initial array capacity
	 */
	public ObjArrayList(int n)
	{
		_data = new Object[n];
	}

	public ObjArrayList(ObjCollection<T> collection)
	{
		this(collection.size());

		collection.foreach(new ObjWalker<T>() {
			public boolean walk(T element)
			{
				// Capacity is exactly collection.size(), so _tail ends at the array length and the
				// first add grows the array. modCount stays 0.
				_data[_tail++] = element;
				return true;
			}
		});
	}

	// ===========================================================
	// Methods for/from Class CCollection<T>
	// ===========================================================

	/**
	 * Modifies the `_data` array.
	 * 
	 * @pre minCapacity > 0
	 * @post _data.length is at least minCapacity
	 */
	public void ensureCapacity(int minCapacity)
	{
		if (minCapacity > _data.length)
		{
			int size = size();
			// * binds before >>, so 10 slots become (30 >> 1) + 1 = 16. An array emptied by
			// trimToSize has length 0 and grows to 1. minCapacity wins when it is larger, as it
			// can be for a big addAll.
			int newCap = (_data.length * 3 >> 1) + 1; // increase capacity by
			// 50%

			if (newCap < minCapacity) newCap = minCapacity; // use minCapacity if
			// it's larger than the
			// increased capacity

			Object[] newData = new Object[newCap];

			System.arraycopy(_data, _head, newData, 0, size);

			// Clear old data references --- let gc do its work!
			for (int i = _head; i < _tail; i++)
				_data[i] = null;

			_data = newData;

			// reset _tail and _head
			_tail = size;
			_head = 0;

			modCount++;
		}

		else
		// check if we could use unoccupied slots at the front
		{
			// the `size` elements from the head of the `_data` array
			int size = size();

			int capacity = _data.length;
			// This branch runs only with minCapacity <= capacity, so the test can hold only when
			// _head > 0. Shifting the live block down to slot 0 frees _head slots at the end
			// without allocating.
			if ((minCapacity - size) > capacity - _tail) // we need to shift
			// elements left to
			// make room at the
			// end
			{
				// System.arraycopy copies overlapping ranges as if through a temporary array, so
				// the left shift never reads a slot it has already overwritten. Afterwards slots
				// [size, _tail) hold stale duplicates, and the loop below nulls them.
				System.arraycopy(_data, _head, _data, 0, size);

				// Clear old data references
				for (int i = size; i < _tail; i++)
					_data[i] = null;

				// reset _tail and _head
				_tail = size;
				_head = 0;

				modCount++;
			}
		}
	}

	/**
	 * @return the number of elements in this List
	 */
	public int size()
	{
		return _tail - _head;
	}

	/**
	 * @return true if and only if this List is empty
	 */
	public boolean isEmpty()
	{
		return _head == _tail;
	}

	/**
	 * Modifies the capacity of the list such that it's as large as needed to
	 * efficiently contain all the elements in the list and nothing else.
	 * 
	 * @post the capacity of this List is only as large as needed
	 */
	public void trimToSize()
	{
		int size = size();
		if (_data.length > size)
		{
			// toArray copies the live range into a new array starting at 0, which drops the free
			// slots at both ends. An empty list ends up with a length-0 array.
			_data = toArray();
			_tail = size;
			_head = 0;

			modCount++;
		}
	}

	// ===========================================================
	// Methods for/from Class COLLECTION<T>
	// ===========================================================

	/**
	 * Modifies this List.
	 * 
	 * @pre newelem != null
	 * @post newelem is added to the end of this List
	 * @return always <code>true</code>
	 * 
	 * @throws NullPointerException
	 *             if newelem == null
	 */
	public boolean add(T newelem)
	{
		if (newelem == null) throw new NullPointerException();

		// This may compact or grow _data, so _tail is read only after it.
		ensureCapacity(size() + 1);
		_data[_tail++] = newelem;

		modCount++;
		return true;
	}

	/**
	 * @param set
	 *            an ObjCollection
	 * @return true if and only if this List contains all elements in the set
	 */
	public boolean containsAll(final ObjCollection<T> set)
	{
		return set.foreach(new ObjWalker<T>() {
			public boolean walk(T element)
			{
				// contains throws NullPointerException for a null element of set.
				return ObjArrayList.this.contains(element);
			}
		});
	}

	public boolean containsAll(T[] set)
	{
		for (T elem : set)
			if (!contains(elem)) return false;
		return true;
	}

	/**
	 * Modifies this List.
	 * 
	 * @post each element from set is appended to this List
	 * @return true if this List was changed and false otherwise
	 */
	public boolean addAll(final ObjCollection<T> set)
	{
		int len = set.size();
		if (len == 0) return false;
		if (set == this) return addAll((T[]) toArray());

		// Room for all len elements is reserved up front, so the walker writes without further
		// checks.
		ensureCapacity(size() + len);
		set.foreach(new ObjWalker<T>() {
			public boolean walk(T element)
			{
				_data[_tail++] = element;
				return true;
			}
		});

		modCount++;
		return true;

	}

	/**
	 * Modifies this List.
	 * 
	 * @post each element from set is appended to this List
	 * @return true if this List was changed and false otherwise
	 */
	public boolean addAll(T[] set)
	{
		int len = set.length;
		ensureCapacity(size() + len);

		System.arraycopy(set, 0, _data, _tail, len);

		_tail += len;
		modCount++;
		return true;

	}

	/**
	 * Modifies this List.
	 * 
	 * @post this List contains only the elements present in this List and the
	 *       given set
	 * @return true if this List was changed and false otherwise
	 */
	public boolean retainAll(ObjCollection<T> set)
	{
		int size = size();

		// Trims both ends first by moving _head and _tail, which needs no shifting. Afterwards the
		// slots at _head and _tail - 1 are both kept, so the loop below only visits the interior.
		while ((_head < _tail) && !set.contains((T) _data[_head]))
			_data[_head++] = null;
		while ((_head < _tail) && !set.contains((T) _data[_tail - 1]))
			_data[--_tail] = null;
		// Walking from high to low means each left shift moves only elements already checked.
		// Example: live slots 0..4 with slot 2 dropped: _tail becomes 4, slots 3..4 move to 2..3,
		// and slot 4 is nulled.
		for (int i = _tail - 2; i > _head; i--)
			if (!set.contains((T) _data[i]))
			{
				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
				_data[_tail] = null;
			}
		if (size != size())
		{
			modCount++;

			// Resetting an emptied list to slot 0 lets later appends reuse the free front slots.
			if (_head == _tail) _tail = _head = 0;
			return true;
		}

		return false;

	}

	/**
	 * Modifies this List.
	 * 
	 * @post this List contains only the elements present in this List and the
	 *       given set
	 * @return true if this List was changed and false otherwise
	 */
	public boolean retainAll(T[] set)
	{
		int size = size();

		// Elements are matched with equals, so set may be in any order.
		while ((_head < _tail) && (!Arrays.asList(set).contains(_data[_head])))
			_data[_head++] = null;
		while ((_head < _tail)
				&& (!Arrays.asList(set).contains(_data[_tail - 1])))
			_data[--_tail] = null;
		for (int i = _tail - 2; i > _head; i--)
			if ((!Arrays.asList(set).contains(_data[i])))
			{
				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
				_data[_tail] = null;
			}
		if (size != size())
		{
			modCount++;

			if (_head == _tail) _tail = _head = 0;
			return true;
		}

		return false;

	}

	/**
	 * Modifies this List.
	 * 
	 * @post this List contains only the elements which are not present in the
	 *       given set
	 * @return true if this List was changed and false otherwise
	 */
	public boolean removeAll(ObjCollection<T> set)
	{
		int size = size();

		while ((_head < _tail) && set.contains((T) _data[_head]))
			_data[_head++] = null;
		while ((_head < _tail) && set.contains((T) _data[_tail - 1]))
			_data[--_tail] = null;
		for (int i = _tail - 2; i > _head; i--)
			if (set.contains((T) _data[i]))
			{
				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
				_data[_tail] = null;
			}

		if (size != size())
		{
			modCount++;

			if (_head == _tail) _tail = _head = 0;
			return true;
		}

		return false;

	}

	/**
	 * Modifies this List.
	 * 
	 * @post this List contains only the elements which are not present in the
	 *       given set
	 * @return true if this List was changed and false otherwise
	 */
	public boolean removeAll(T[] set)
	{
		int size = size();

		// As in retainAll(T[]), elements are matched with equals.
		while ((_head < _tail)
				&& (Arrays.asList(set).contains(_data[_head])))
			_data[_head++] = null;
		while ((_head < _tail)
				&& (Arrays.asList(set).contains(_data[_tail - 1])))
			_data[--_tail] = null;
		for (int i = _tail - 2; i > _head; i--)
			if ((Arrays.asList(set).contains(_data[i])))
			{
				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
				_data[_tail] = null;
			}

		if (size != size())
		{
			modCount++;

			if (_head == _tail) _tail = _head = 0;
			return true;
		}

		return false;

	}

	/**
	 * Modifies this List.
	 * 
	 * @pre obj != null
	 * @post obj is removed from this List (independent of how many times it
	 *       occurs in this List)
	 * @return true if this List was changed and false otherwise
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 */
	public boolean removeAll(T obj)
	{
		if (obj == null) throw new NullPointerException();

		int size = size();
		while ((_head < _tail) && (_data[_head].equals(obj)))
			_data[_head++] = null;
		while ((_head < _tail) && (_data[_tail - 1].equals(obj)))
			_data[--_tail] = null;
		for (int i = _tail - 2; i > _head; i--)
			if (_data[i].equals(obj))
			{
				System.arraycopy(_data, i + 1, _data, i, --_tail - i);
				_data[_tail] = null;
			}

		if (size != size())
		{
			modCount++;

			if (_head == _tail) _tail = _head = 0;
			return true;
		}

		return false;

	}

	// ===========================================================
	// Methods for/from Class LINEARLIST<T> extends COLLECTION<T>
	// ===========================================================

	public void add(T[] array, int offset, int length)
	{
		ensureCapacity(size() + length);
		System.arraycopy(array, offset, _data, _tail, length);
		_tail += length;
		modCount++;
	}

	/**
	 * Modifies this List.
	 * 
	 * @pre newelem != null and index >= 0 and index <= size()
	 * @post newelem is added at active index position index and all elements
	 *       that were at index or later are now at index + 1 or later
	 * 
	 * @throws NullPointerException
	 *             if newelem == null
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &lt; 0 or index &gt; size()
	 */
	public void insert(int index, T newelem)
	{
		int size = size();
		if (index < 0 || index > size)
			throw new ArrayIndexOutOfBoundsException(index);

		if (newelem == null) throw new NullPointerException();

		if (index == size)
		{
			add(newelem);
			return;
		}

		// Prepends in O(1) through a free front slot, with no shifting.
		if (index == 0 && _head > 0) // we could use free space at the front
		{
			_data[--_head] = newelem;
			modCount++;
			return;
		}

		ensureCapacity(size + 1);

		// _head must be read after ensureCapacity, which may have moved the live block to slot 0.
		System.arraycopy(_data, _head + index, _data, _head + index + 1,
				_tail - _head - index);
		_tail++;

		_data[_head + index] = newelem;
		modCount++;
	}

	public void insert(int index, T[] array)
	{
		insert(index, array, 0, array.length);
	}

	public void insert(int index, T[] array, int first, int length)
	{
		int size = size();

		if (index < 0 || index > size)
			throw new ArrayIndexOutOfBoundsException(index);

		if (index == size)
		{
			add(array, first, length);
			return;
		}

		// The whole run must fit before _head for this path. Otherwise it falls through to the
		// shifting path.
		if (index == 0 && _head >= length) // we could use free space at the
		// front
		{
			System.arraycopy(array, first, _data, _head - length, length);
			_head -= length;
			modCount++;
			return;
		}

		ensureCapacity(size + length);

		// As in insert(int, T), the offsets use _head as left by ensureCapacity.
		System.arraycopy(_data, _head + index, _data, _head + index + length,
				_tail - _head - index);
		_tail += length;

		System.arraycopy(array, first, _data, _head + index, length);
		modCount++;
	}

	/**
	 * @pre index &gt;= 0 and index &lt; size()
	 * @post none
	 * @return the element at active index position index
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &lt; 0 or index &gt;= size()
	 */
	public T get(int index)
	{
		if ((index >= 0) && (index < size()))
			return (T) _data[_head + index];
		else
			throw new ArrayIndexOutOfBoundsException(index);
	}

	/**
	 * Modifies this List.
	 * 
	 * @pre index &gt;= 0 and index &lt; size()
	 * @post the element at active index position index is set to newelem and the
	 *       element previously at this position is returned
	 * @return the previous element at position index
	 * 
	 * @throws NullPointerException &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if newelem ==
	 *             null
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &lt; 0 or index &gt;= size()
	 */
	public T set(int index, T newelem)
	{
		if (newelem == null) throw new NullPointerException();

		if ((index >= 0) && (index < size()))
		{
			// set leaves modCount unchanged, so an open iterator keeps going and sees the new
			// value.
			Object old = _data[_head + index];
			_data[_head + index] = newelem;
			return (T) old;
		} else
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	/**
	 * Modifies this List.
	 * 
	 * @post this List is empty
	 */
	public void clear()
	{
		modCount++;

		// Only the live range needs nulling, because every removal in this class nulls the slot it
		// frees, so the rest of _data already holds null.
		Arrays.fill(_data, _head, _tail, null);
		_tail = _head = 0;
	}

	// ===========================================================
	// Methods for/from Class LIST<T> extends LINEARLIST<T>
	// ===========================================================

	/**
	 * Modifies this List.
	 * 
	 * @pre obj != null
	 * @post obj is removed from this List (if it was present)
	 * @return true if this List was changed and false otherwise
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 */
	public boolean remove(T obj)
	{
		if (obj == null) throw new NullPointerException();

		for (int i = _head; i < _tail; i++)
		{
			if (_data[i].equals(obj))
			{
				// The --_tail in the else-if runs only when i is not the head. After it, _tail is
				// already one lower, so the shift length _tail - i counts the elements after i.
				// Example: _head 0, _tail 5, match at 2: _tail becomes 4, slots 3..4 move to 2..3,
				// and slot 4 is nulled.
				if (i == _head)
				{
					_data[_head++] = null;
				} else if (i == --_tail)
				{
					_data[i] = null;
				} else
				{
					System.arraycopy(_data, i + 1, _data, i, _tail - i);
					_data[_tail] = null;
				}

				if (_head == _tail) _tail = _head = 0;

				modCount++;
				return true;
			}
		}

		return false;
	}

	/**
	 * Modifies this List.
	 * 
	 * @pre index &gt;= 0 and index &lt; size()
	 * @post the element at active index position index is removed from this List
	 *       (and returned)
	 * @return the removed element
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &lt; 0 or index &gt;= size()
	 */
	public T removeAt(int index)
	{
		if (index >= 0 && index < size())
		{
			Object obj = _data[_head + index];

			// As in remove(T), --_tail is evaluated only for a nonzero index. Removing the first
			// element just advances _head and leaves the rest in place.
			if (index == 0)
			{
				_data[_head++] = null;
			} else if (index + _head == --_tail)
			{
				_data[_tail] = null;
			} else
			{
				System.arraycopy(_data, _head + index + 1, _data, _head + index,
						_tail - _head - index);
				_data[_tail] = null; // Clear old data reference
			}

			if (_head == _tail) _tail = _head = 0;
			modCount++;

			return (T) obj;
		} else
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	/**
	 * Modifies this List.
	 * 
	 * @pre index &gt;= 0 and index &lt; size()
	 * @post the subarray [i, i+len) of this List is removed from the it
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if (index &lt; 0 or index &gt;= size()) or (len &gt;
	 *             size())
	 * @throws IllegalArgumentException
	 *             if len &lt;= 0
	 */
	@SuppressWarnings("empty-statement")
	public void remove(int index, int len)
	{
		int size = size();
		if ((index < 0) || (index >= size) || (len > size))
			throw new ArrayIndexOutOfBoundsException(index);

		if (len <= 0) throw new IllegalArgumentException("length must be greator than 0");

		int end = index + len;
		int k;

		// Example: size 6, index 2, len 3: end is 5, one element moves from 5 to 2, _tail drops by
		// 3, and three slots from the new _tail are nulled. With index 0, _head advances instead
		// and the len slots behind it are nulled.
		if (index == 0)
		{
			_head += len;

			k = _head - 1;
			while (len-- > 0)
				_data[k--] = null; // Clear old data references
		} else
		{
			if (end != size)
			{
				System.arraycopy(_data, _head + end, _data, _head + index, _tail
						- _head - end);
			}

			_tail -= len;
			k = _tail;
			while (len-- > 0)
				_data[k++] = null; // Clear old data references
		}

		if (_head == _tail) _tail = _head = 0;
		modCount++;
	}

	public void reverse()
	{
		int i = _head;
		int j = _tail - 1;

		while (i < j)
			swap0(i++, j--);

		modCount++;
	}

	public void reverse(int fromIndex, int toIndex)
	{
		int size = size();
		if (fromIndex < 0 || fromIndex >= size)
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		if (toIndex > size)
			throw new ArrayIndexOutOfBoundsException(toIndex);
		if (fromIndex > toIndex)
			throw new IllegalArgumentException(
					"from cannot be greater than to");

		// The range is [fromIndex, toIndex), so an equal pair reverses nothing but still bumps
		// modCount.
		fromIndex += _head;
		toIndex += _head;
		
		int i = fromIndex;
		int j = toIndex - 1;

		while (i < j)
			swap0(i++, j--);

		modCount++;
	}

	/**
	 * Modifies this
	 * 
	 * @post the elements of this sequence are put in random order
	 */
	public void shuffle(Random rnd)
	{
		// Slot i - 1 swaps with a uniform pick from [0, i), so with a uniform rnd every ordering
		// is equally likely.
		for (int i = size(); i > 1; i--)
			swap0(_head + i - 1, _head + rnd.nextInt(i));

		modCount++;
	}

	/**
	 * @return an Object[] array containing the elements of this List in the
	 *         correct order
	 * @post none
	 * 
	 * @doc-tags INSTANTIATION[Object[]]
	 */
	public Object[] toArray()
	{
		int sz = size();
		Object[] arr = new Object[sz];
		System.arraycopy(_data, _head, arr, 0, sz);
		return arr;
	}

	public T[] toArray(T[] array)
	{
		// Never allocates. A shorter array gets only its first array.length elements, and slots
		// past size() in a longer one are left as they were.
		int n = Math.min(size(), array.length);

		System.arraycopy(_data, _head, array, 0, n);

		return array;
	}

	/**
	 * @pre index &gt;= 0 and index &lt; size() and len &gt; 0 and index + len &lt;=
	 *      size()
	 * @return an <code>Object[]</code> array containing a copy of the segment
	 *         `[index, index + len)` of the elements of this List
	 */
	public Object[] toArray(int index, int len)
	{
		int sz = size();
		if (index < 0 || index >= sz)
			throw new ArrayIndexOutOfBoundsException(index);

		if (len <= 0)
			throw new IllegalArgumentException(
					"len must be greater than 0");

		if (index + len > sz)
			throw new ArrayIndexOutOfBoundsException(index + len);

		Object[] ee = new Object[len];
		System.arraycopy(_data, _head + index, ee, 0, len);
		return ee;
	}

	// ===========================================================
	// Sorting
	// ===========================================================

	// Merge sort of the range [low, high) of `dest`, using `src` (offset by
	// `off`) as auxiliary storage.
	@SuppressWarnings("unchecked")
	private static void mergeSort(Object[] src, Object[] dest, int low,
			int high, int off)
	{
		int length = high - low;

		// Insertion sort on smallest arrays
		if (length < INSERTIONSORT_THRESHOLD)
		{
			// Elements must implement Comparable. A non-Comparable element makes the cast throw
			// ClassCastException.
			for (int i = low; i < high; i++)
				for (int j = i; j > low && ((Comparable) dest[j - 1]).compareTo(dest[j]) > 0; j--)
					swap(dest, j, j - 1);
			return;
		}

		// Recursively sort halves of dest into src
		int destLow = low;
		int destHigh = high;
		// From here low, high and mid index src, while destLow and destHigh index dest. src and
		// dest hold the same elements at positions that differ by off, so each recursive call
		// swaps their roles and negates off: the halves are sorted into src, then merged back into
		// dest.
		low += off;
		high += off;
		// Since + binds tighter than >>>, this is (low + high) >>> 1. The unsigned shift keeps the
		// midpoint right even if the sum overflows int. Example: low 6, high 20 gives mid 13.
		int mid = low + high >>> 1;
		mergeSort(dest, src, low, mid, -off);
		mergeSort(dest, src, mid, high, -off);

		// If list is already sorted, just copy from src to dest. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if (((Comparable) src[mid - 1]).compareTo(src[mid]) <= 0)
		{
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++)
		{
			// Ties take the left element (<= 0), which keeps equal elements in their original
			// order.
			if (q >= high || p < mid
					&& ((Comparable) src[p]).compareTo(src[q]) <= 0) dest[i] =
					src[p++];
			else dest[i] = src[q++];
		}
	}

	private static void swap(Object[] x, int a, int b)
	{
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	public void sort()
	{
		Object[] aux = Arrays.copyOfRange(_data, _head, _tail);
		
		// aux holds the live range starting at index 0, so the offset -_head maps a _data slot to
		// its aux index. Example: _head 3 means slot 5 is aux[2].
		mergeSort(aux, _data, _head, _tail, -_head);
		modCount++;
	}

	public void sort(int fromIndex, int toIndex)
	{
		int size = size();
		if (fromIndex < 0 || fromIndex >= size)
			throw new ArrayIndexOutOfBoundsException(fromIndex);

		if (fromIndex >= toIndex)
			throw new IllegalArgumentException(
					"fromIndex must be smaller than toIndex");

		if (toIndex > size)
			throw new ArrayIndexOutOfBoundsException(toIndex);

		fromIndex += _head;
		toIndex += _head;

		Object[] aux = Arrays.copyOfRange(_data, fromIndex, toIndex);
		
		mergeSort(aux, _data, fromIndex, toIndex, -fromIndex);
		modCount++;
	}

	// Same merge sort as above, ordering elements with the given comparator.
	@SuppressWarnings("unchecked")
	private static void mergeSort(Object[] src, Object[] dest, int low,
			int high, int off, Comparator comp)
	{
		int length = high - low;

		// Insertion sort on smallest arrays
		if (length < INSERTIONSORT_THRESHOLD)
		{
			for (int i = low; i < high; i++)
				for (int j = i; j > low && comp.compare(dest[j - 1], dest[j]) > 0; j--)
					swap(dest, j, j - 1);
			return;
		}

		// Recursively sort halves of dest into src
		int destLow = low;
		int destHigh = high;
		low += off;
		high += off;
		int mid = low + high >>> 1;
		mergeSort(dest, src, low, mid, -off, comp);
		mergeSort(dest, src, mid, high, -off, comp);

		// If list is already sorted, just copy from src to dest. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if (comp.compare(src[mid - 1], src[mid]) <= 0)
		{
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++)
		{
			// As in the natural-order merge, ties take the left element, so the sort is stable.
			if (q >= high || p < mid && comp.compare(src[p], src[q]) <= 0)
				dest[i] = src[p++];
			else dest[i] = src[q++];
		}
	}

	public void sort(Comparator<? super T> comp)
	{
		Object[] aux = Arrays.copyOfRange(_data, _head, _tail);
		
		mergeSort(aux, _data, _head, _tail, -_head, comp);
		modCount++;
	}

	public void sort(int fromIndex, int toIndex, Comparator<? super T> comp)
	{
		int size = size();
		if (fromIndex < 0 || fromIndex >= size)
			throw new ArrayIndexOutOfBoundsException(fromIndex);

		if (fromIndex >= toIndex)
			throw new IllegalArgumentException(
					"fromIndex must be smaller than toIndex");

		if (toIndex > size)
			throw new ArrayIndexOutOfBoundsException(toIndex);

		fromIndex += _head;
		toIndex += _head;

		Object[] aux = Arrays.copyOfRange(_data, fromIndex, toIndex);
		
		mergeSort(aux, _data, fromIndex, toIndex, -fromIndex, comp);
		modCount++;
	}

	// ===========================================================
	// Methods for/from Class ORDEREDLIST<T> extends LIST<T>
	// ===========================================================

	/**
	 * Modifies this List.
	 * 
	 * @pre newelem != null
	 * @post every element has been replaced by newelem
	 * 
	 * @throws NullPointerException
	 *             if newelem = null
	 */
	public void fill(T newelem)
	{
		if (newelem == null) throw new NullPointerException();

		for (int i = _head; i < _tail; i++)
			_data[i] = newelem;
		
		modCount++;
	}

	/**
	 * Modifies this List.
	 * 
	 * @pre newelem != null
	 * @post every element in the range [fromIndex, toIndex) has been replaced by
	 *       newelem
	 * 
	 * @throws NullPointerException
	 *             if newelem == null
	 * @throws IllegalArgumentException
	 *             if fromIndex &gt;= toIndex
	 * @throws ArrayIndexOutOfBoundsException
	 *             if fromIndex &lt; 0 or toIndex &gt; size()
	 */
	public void fill(int fromIndex, int toIndex, T newelem)
	{
		if (newelem == null) throw new NullPointerException();

		int size = size();
		if (fromIndex < 0 || fromIndex >= size)
			throw new ArrayIndexOutOfBoundsException(fromIndex);

		if (fromIndex >= toIndex)
			throw new IllegalArgumentException(
					"fromIndex must be smaller than toIndex");

		if (toIndex > size)
			throw new ArrayIndexOutOfBoundsException(toIndex);

		fromIndex += _head;
		toIndex += _head;

		for (int i = fromIndex; i < toIndex; i++)
			_data[i] = newelem;

		modCount++;
	}

	// ===========================================================
	// Binary Search
	// ===========================================================

	private final int binarySearch0(int head, int tail, T obj)
	{
		int index;
		int lo = head;
		int hi = tail - 1;

		while (lo <= hi)
		{
			// Key is in a[lo..hi] or not present.
			int mid = (lo + hi) >>> 1;
			int d = ((Comparable) _data[mid]).compareTo(obj);
			if (d < 0)
			{
				lo = mid + 1;
			} else if (d > 0)
			{
				hi = mid - 1;
			} else
			{
				// Found
				index = mid;
				return index;
			}
		}
		// Encodes a miss as -(insertion slot + 1). lo is never negative, so a miss is always
		// negative, including for an empty range.
		index = -(lo + 1); // Not Found

		return index;
	}

	public int binarySearch(T obj)
	{
		int index = binarySearch0(_head, _tail, obj);
		// binarySearch0 works in array slots, so both results are shifted back to list positions.
		// A miss of -(slot + 1) becomes -((slot - _head) + 1). Example: _head 3, insertion slot 5
		// gives -6 + 3 = -3, which is insertion point 2.
		return index >= 0 ? index - _head : index + _head;
	}

	public int binarySearch(T obj, int from, int to)
	{
		if (obj == null) throw new NullPointerException();

		int size = size();
		if (from < 0 || from >= size)
			throw new ArrayIndexOutOfBoundsException(from);

		if (from >= to)
			throw new IllegalArgumentException(
					"fromIndex must be smaller than toIndex");

		if (to > size)
			throw new ArrayIndexOutOfBoundsException(to);

		int index = binarySearch0(_head + from, _head + to, obj);
		// The result is relative to the start of the list, not to from. The list must be sorted
		// ascending in natural order, and its elements Comparable.
		return index >= 0 ? index - _head : index + _head;
	}

	// ===========================================================
	// Linear Search
	// ===========================================================

	/**
	 * @pre obj != null
	 * @return the index of first occurrence of the given object, or -1 if the
	 *         object is not present in this List
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 */
	public int indexOf(T obj)
	{
		if (obj == null) throw new NullPointerException();

		for (int i = _head; i < _tail; i++)
			if (_data[i] == obj || _data[i].equals(obj)) return i - _head;

		return -1;
	}

	/**
	 * @pre obj != null and index &lt; size()
	 * @return the index of first occurrence of the given object from index, or
	 *         -1 if the object is not present in this List from index on
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &gt;= size()
	 */
	public int indexOf(int index, T obj)
	{
		if (obj == null) throw new NullPointerException();

		if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);

		for (int i = _head + index; i < _tail; i++)
			if (_data[i] == obj || _data[i].equals(obj)) return i - _head;

		return -1;
	}

	/**
	 * @pre obj != null
	 * @return the index of last occurrence of the given object, or -1 if the
	 *         object is not present in this List
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 */
	public int lastIndexOf(T obj)
	{
		if (obj == null) throw new NullPointerException();

		for (int i = _tail - 1; i >= _head; i--)
			if (_data[i] == obj || _data[i].equals(obj)) return i - _head;

		return -1;
	}

	/**
	 * @pre obj != null and index &lt; size()
	 * @return the index of last occurrence of the given object at or after
	 *         index, or -1 if the object is not present in this List from index
	 *         on
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index &gt;= size()
	 */
	public int lastIndexOf(int index, T obj)
	{
		if (obj == null) throw new NullPointerException();

		if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);

		// Scans from the end down to index, so the result is the last match at or after index.
		for (int i = _tail - 1, start = _head + index; i >= start; i--)
			if (_data[i] == obj || _data[i].equals(obj)) return i - _head;

		return -1;
	}

	/**
	 * @pre obj != null
	 * @return true if and only if the given object is present in this List
	 * 
	 * @throws NullPointerException
	 *             if obj == null
	 */
	public boolean contains(T obj)
	{
		if (obj == null) throw new NullPointerException();

		for (int i = _head; i < _tail; i++)
			if (_data[i] == obj || _data[i].equals(obj)) return true;

		return false;
	}

	// ===========================================================
	// Max and Min
	// ===========================================================

	/**
	 * @post none
	 * @return an object within this List that is at least as large as all other
	 *         objects in this List
	 * 
	 * @throws IllegalStateException
	 *             if size() == 0
	 */
	public T max()
	{
		if (size() == 0) throw new IllegalStateException(
				"cannot find maximum of an empty list");

		// Only a strictly larger element replaces max, so on ties the first occurrence is
		// returned. min behaves the same way.
		Object max = _data[_head];

		for (int i = _head + 1; i < _tail; i++)
			if (((Comparable) _data[i]).compareTo(max) > 0) max = _data[i];

		return (T) max;
	}

	/**
	 * @post none
	 * @return an object within this List that is at most as large as all other
	 *         objects in this List
	 * 
	 * @throws IllegalStateException
	 *             if size() == 0
	 */
	public T min()
	{
		if (size() == 0) throw new IllegalStateException(
				"cannot find minimum of an empty list");

		Object min = _data[_head];

		for (int i = _head + 1; i < _tail; i++)
			if (((Comparable) _data[i]).compareTo(min) < 0) min = _data[i];

		return (T) min;
	}

	// ===========================================================
	// Rotate
	// ===========================================================

	/**
	 * Modifies this
	 * 
	 * @post the elements of this sequence are shifted dist positions (left if
	 *       negative)
	 */
	@SuppressWarnings("empty-statement")
	public void rotate(int distance)
	{
		int len = size();
		if (len == 0) return;

		// Reduces the distance to 0 .. len - 1. A negative remainder is wrapped, so len 5 with
		// distance -7 gives -2 and then 3.
		int i = distance % len;
		if (i < 0) i += len;

		if (i == 0) return;

		int cycleStart = 0;
		int nMoved = 0;

		// Each cycle moves an element from position p to (p + i) mod len until it gets back to
		// cycleStart. The cycles together touch every position once, and the loop ends when all
		// len have moved. Example: len 6, i 2 gives two cycles, starting at 0 and 1, of three
		// moves each.
		while (nMoved != len)
		{
			Object tmp = _data[_head + cycleStart];
			int from = cycleStart;

			do
			{
				int to = from + i;
				if (to >= len) to -= len;

				Object tmp2 = _data[_head + to];
				_data[_head + to] = tmp;
				tmp = tmp2;

				from = to;
				nMoved++;
			} while (from != cycleStart);

			cycleStart++;
		}

		modCount++;
	}

	// ===========================================================
	// Swap
	// ===========================================================

	protected void swap0(int a, int b)
	{
		Object t = _data[a];
		_data[a] = _data[b];
		_data[b] = t;
	}

	/**
	 * Modifies this
	 * 
	 * @post the elements at indices `i` and `j` are swapped with each other
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if `i` or `j` is &lt; 0 or &gt;= size()
	 */
	public void swap(int i, int j)
	{
		int size = size();
		if (i < 0 || i >= size)
			throw new ArrayIndexOutOfBoundsException(i);
		if (j < 0 || j >= size)
			throw new ArrayIndexOutOfBoundsException(j);

		i += _head;
		j += _head;

		swap0(i, j);
		modCount++;
	}

	// ===========================================================
	// Traversal `foreach`
	// ===========================================================

	/**
	 * @post none
	 * @return true if the given method return true on all elements in sequence,
	 *         and false otherwise
	 */
	public boolean foreach(ObjWalker<T> fun)
	{
		// Stops at the first false from the walker.
		for (int i = _head; i < _tail; i++)
			if (!fun.walk((T) _data[i]))
			{
				return false;
			}
		return true;
	}

	// ===========================================================
	// Iterators
	// ===========================================================

	protected class InternalIterator implements ObjIterator<T>
	{
		protected int _pos;
		/**
		 * Shadows the list's field. The list's own counter is read as ObjArrayList.this.modCount.
		 */
		protected int modCount;
		protected boolean _found;

		public InternalIterator()
		{
			// Starts one before the first live slot, so the first next() lands on _head.
			_pos = _head - 1;
			modCount = ObjArrayList.this.modCount;
		}

		public boolean next()
		{
			_found = false;

			if (ObjArrayList.this.modCount != modCount)
				throw new ConcurrentModificationException();

			if (_pos < _tail - 1)
			{
				_pos++;
				_found = true;
				return true;
			}

			// Parks past the end. With _found false, value() and remove() then throw
			// IllegalStateException.
			_pos = _tail;
			return false;
		}

		public void remove()
		{
			if (!_found)
				throw new IllegalStateException(); // we
			// haven't got
			// the
			// first
			// element
			// yet or we
			// already
			// removed it
			assert (_pos < _tail);

			if (ObjArrayList.this.modCount != modCount)
				throw new ConcurrentModificationException();

			_found = false;

			if (_pos == _head)
			{
				_data[_head++] = null;
			} else
			{
				// --_tail runs only when _pos is not the head. Removing the last live element
				// needs no shift, and _pos then equals _tail, so the next call to next() reports
				// the end.
				if (_pos != --_tail)
				{
					System.arraycopy(_data, _pos + 1, _data, _pos, _tail - _pos);
					_pos--; // step back so next() visits the element shifted
					// into this slot
				}

				_data[_tail] = null; // Clear old data reference
			}

			// _pos is reset too, so next() still returns false, since 0 < -1 fails.
			if (_head == _tail) _tail = _head = _pos = 0;

			// Bumps the list's counter and adopts the new value. This iterator keeps working,
			// while every other open iterator throws on its next check.
			modCount = ++ObjArrayList.this.modCount;
		}

		public T value()
		{
			if (!_found)
				throw new IllegalStateException(); // we
			// haven't got
			// the
			// first
			// element
			// yet or we
			// already
			// removed it
			assert (_pos < _tail);

			if (ObjArrayList.this.modCount != modCount)
				throw new ConcurrentModificationException();

			return (T) _data[_pos];
		}
	}

	public ObjIterator<T> iterator()
	{
		return new InternalIterator();
	}

	// ===========================================================
	// String Representation
	// ===========================================================

	public String toString()
	{
		StringBuilder str = new StringBuilder();
		
		// Each element is followed by a newline, so an empty list gives an empty string.
		for (int i = 0; i < size(); i++)
			str.append(get(i).toString()).append("\n");
		
		return str.toString();
	}

	/**
	 * Ranges shorter than this many elements are insertion-sorted in place instead of being split.
	 */
	private static final int INSERTIONSORT_THRESHOLD = 7;
	
}
