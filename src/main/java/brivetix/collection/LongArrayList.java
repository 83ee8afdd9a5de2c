/*
 * Stores longs in a growable array whose live elements occupy the window [_head, _tail) of _data,
 * so every index seen by callers is an offset from _head. Removals at the front only advance
 * _head, and front inserts reuse the free slots before it. ensureCapacity either grows the array
 * or slides the window back to index 0 when the room after _tail is too small. Bulk removals trim
 * matching runs at both ends by moving the pointers, then shift out middle elements. Most mutators
 * bump modCount, which InternalIterator compares against its own copy to throw
 * ConcurrentModificationException.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Random;

/**
 * <p>
 * A resizable-array implementation of the LongList using <code>long[]</code>
 * to store elements internally.
 * </p>
 * 
 * @see LongList
 */
public class LongArrayList implements LongList {

    /**
     * Backing array; only the slots from _head inclusive to _tail exclusive hold list elements,
     * and the slots before _head are free room that front insertions reuse.
     */
    protected long [] _data;
    /**
     * Raw array index of logical element 0; removals that empty the list reset it and _tail to 0,
     * so the whole array is free after _tail again.
     */
    protected int _head;
    /**
     * Raw index one past the last element; size is _tail - _head, and appends write at this slot.
     */
    protected int _tail;

    protected static final int DEFAULT_CAPACITY = 10;

    /**
     * Counts changes; each iterator compares it with the value it captured to detect changes made
     * outside it.
     */
    protected volatile int modCount = 0;
    
    public final int getModCount() {
    	return modCount;
    }
    

    /**
     * Create a list with default capacity 10.
     */
    public LongArrayList() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Create a list with initial capacity
     * @param capacity the initial capacity of the list
     */
    public LongArrayList(int capacity) {
        // _head and _tail start at 0, so the list is empty with all capacity after _tail.
        _data = new long [capacity];
    }

    /**
     * Construct a list which contains all the elements of <code>collection</code>
     * @param collection the collection that used to construct the list
     */
    public LongArrayList(LongCollection collection) {
        this(collection.size());
        // Capacity was sized to collection.size(), so the walker writes without bounds checks;
        // this relies on foreach visiting exactly that many elements.
        collection.foreach(new LongWalker() {
            @Override
			public boolean walk(long value) {
                _data[_tail ++] = value;
                return true;
            }
        });
    }

    /** {@inheritDoc} **/
    @Override
    public void ensureCapacity(int capacity) {
        if (capacity > _data.length) {
            int size = size();
            // Growth is half the old length plus one, or the requested capacity if that is larger;
            // e.g. length 10 asked for 11 gives 16, while asked for 40 gives 40.
            int newCapacity = (_data.length * 3) / 2 + 1;
            if (newCapacity < capacity)
                newCapacity = capacity;
            final long [] newData = new long [newCapacity];
            // Only the live window is copied, landing at index 0, so the free room that was before
            // _head is reclaimed.
            System.arraycopy(_data, _head, newData, 0, size);
            _data = newData;
            _tail = size;
            _head = 0;

            modCount++;
        } else {
            // try to shift
            int size = size();
            // The array is large enough overall, but the room after _tail may not be: with length
            // 10, _head 4, _tail 10 and capacity 7, 7 - 6 = 1 exceeds 0 free slots, so the six
            // elements slide to index 0.
            if (capacity - size > _data.length - _tail) {
                System.arraycopy(_data, _head, _data, 0, size);
                _tail = size;
                _head = 0;

                // Sliding changes no logical positions but still counts as a modification, because
                // live iterators hold raw indexes that would now be stale.
                modCount++;
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int size() {
        return _tail - _head;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean isEmpty() {
        return _head == _tail;
    }

    /** {@inheritDoc} **/
    @Override
    public void trimToSize() {
        int size = size();

        if (_data.length > size) {
            // toArray returns an exact-length copy of the live window, which becomes the new
            // backing array.
            _data = toArray();
            _tail = size;
            _head = 0;

            modCount++;
        }
    }

    /** {@inheritDoc} **/
    @Override
    public boolean add(long data) {
        // Makes sure a free slot exists right after _tail, growing or sliding the window first if
        // needed.
        ensureCapacity(size() + 1);

        _data[_tail ++] = data;

        modCount++;

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean containsAll(LongCollection collection) {
        // Stops at the first value not found, relying on foreach returning false once the walker
        // does, as this class's foreach does; each contains call is a linear scan.
        return collection.foreach(new LongWalker() {
            @Override
			public boolean walk(long value) {
                return contains(value);
            }
        });
    }

    /** {@inheritDoc} **/
    @Override
    public boolean containsAll(long [] collection) {
        for (long value : collection) {
            if (!contains(value))
                return false;
        }

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean addAll(LongCollection collection) {
        int size = collection.size();

        if (size == 0) return false;
        // Appending from itself through foreach would never end, because this class's foreach
        // rereads _tail, which the walker keeps advancing; a snapshot array is appended instead.
        if (collection == this) return addAll(toArray());

        // Room is reserved up front, so the walker below writes past _tail without checks,
        // provided foreach yields exactly collection.size() values.
        ensureCapacity(size() + size);

        collection.foreach(new LongWalker() {
            @Override
			public boolean walk(long value) {
                _data[_tail ++] = value;

                return true;
            }
        });

        modCount++;

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean addAll(long [] collection) {
        int newSize = collection.length; // new size to be added

        ensureCapacity(size() + newSize);

        System.arraycopy(collection, 0, _data, _tail, newSize);
        _tail += newSize;

        modCount++;

        // Returns true even for an empty array, unlike addAll(LongCollection).
        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean retainAll(LongCollection collection) {
        int size = size();

        // Rejected elements at the front are dropped by advancing _head, and at the back by
        // lowering _tail, with no copying.
        while (_head < _tail && !collection.contains(_data[_head]))
            _head ++;

        while (_head < _tail && !collection.contains(_data[_tail-1]))
            _tail --;

        // Middle elements are scanned from back to front, so each removal shifts down only
        // elements already checked and leaves the indexes still to visit unchanged; the first and
        // last survivors were already confirmed by the loops above.
        for (int i=_tail-2; i>_head; i--) {
            if (!collection.contains(_data[i])) {
                // Pre-decrementing _tail makes _tail - i the count of elements after i, all of
                // which move down one slot.
                System.arraycopy(_data, i+1, _data, i, -- _tail - i);
            }
        }

        // A change is detected by comparing sizes; an emptied list is reset so its whole array is
        // free after _tail.
        if (size != size()) {
            modCount++;

            if (_head == _tail) {
                _head = _tail = 0;
            }

            return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean retainAll(long [] collection) {
        int size = size();

        // Arrays.binarySearch requires collection to be sorted ascending, so a sorted copy is searched.
        collection = collection.clone();
        Arrays.sort(collection);
        while (_head < _tail && Arrays.binarySearch(collection, _data[_head]) < 0)
            _head ++;

        while (_head < _tail && Arrays.binarySearch(collection, _data[_tail-1]) < 0)
            _tail --;

        for (int i=_tail-2; i>_head; i--) {
            // Each membership test is a binary search on the sorted copy, so the cost is one sort
            // plus about size times log of the argument's length.
            if (Arrays.binarySearch(collection, _data[i]) < 0) {
                System.arraycopy(_data, i+1, _data, i, -- _tail - i);
            }
        }

        if (size != size()) {
            modCount++;

            if (_head == _tail) {
                _head = _tail = 0;
            }

            return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean removeAll(LongCollection collection) {
        int size = size();

        // Mirror of retainAll(LongCollection) with the test inverted: matching elements are
        // removed, at the ends by moving pointers and in the middle by shifting.
        while (_head < _tail && collection.contains(_data[_head]))
            ++_head;

        while (_head < _tail && collection.contains(_data[_tail-1]))
            --_tail;

        for (int i=_tail-2; i>_head; i--) {
            if (collection.contains(_data[i])) {
                System.arraycopy(_data, i+1, _data, i, -- _tail - i);
            }
        }

        if (size != size()) {
            modCount++;

            if (_head == _tail) {
                _head = _tail = 0;
            }

            return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean removeAll(long [] collection) {
        int size = size();

        // As in retainAll(long[]), a sorted copy of collection is searched.
        collection = collection.clone();
        Arrays.sort(collection);
        // binarySearch returns a non-negative index exactly when the value is present, which here
        // means the element is removed.
        while (_head < _tail && Arrays.binarySearch(collection, _data[_head]) >= 0)
            ++_head;

        while (_head < _tail && Arrays.binarySearch(collection, _data[_tail-1]) >= 0)
            --_tail;

        for (int i=_tail-2; i>_head; i--) {
            if (Arrays.binarySearch(collection, _data[i]) >= 0) {
                System.arraycopy(_data, i+1, _data, i, -- _tail - i);
            }
        }

        if (size != size()) {
            modCount++;

            if (_head == _tail) {
                _head = _tail = 0;
            }

            return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean removeAll(long value) {
        int size = size();

        // Every occurrence is removed; e.g. [5, 1, 5, 2, 5] with value 5: the two trimming loops
        // drop the outer fives, the middle loop shifts out the remaining one, leaving [1, 2].
        while (_head < _tail && _data[_head] == value)
            ++_head;

        while (_head < _tail && _data[_tail-1] == value)
            --_tail;

        for (int i=_tail-2; i>_head; i--) {
            if (_data[i] == value) {
                System.arraycopy(_data, i+1, _data, i, -- _tail - i);
            }
        }

        if (size != size()) {
            modCount++;

            if (_head == _tail) {
                _head = _tail = 0;
            }

            return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public void add(long [] array, int offset, int length) {
        ensureCapacity(size() + length);

        // arraycopy throws IndexOutOfBoundsException if offset and length do not fit within array.
        System.arraycopy(array, offset, _data, _tail, length);

        _tail += length;

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void insert(int index, long value) {
        int size = size();
        // index equal to size is allowed and means append.
        if (index < 0 || index > size)
            throw new ArrayIndexOutOfBoundsException(index);
        if (index == size) {
            add(value);
            return;
        }

        // A front insert with a free slot before _head only moves _head back, without shifting
        // anything.
        if (index == 0 && _head > 0) { // make use of point _head
            _data[--_head] = value;

            modCount++;

            return;
        }

        // Otherwise room is made after _tail; ensureCapacity may move the window, which is why
        // _head is read again from the field below.
        ensureCapacity(size+1);

        // Elements from index onward move up one slot, then value fills the gap; e.g. [a, c]
        // inserting b at 1 copies c up and writes b, giving [a, b, c].
        System.arraycopy(_data, _head+index, _data, _head+index+1,
                _tail-_head-index);
        _tail ++;
        _data[_head+index] = value;

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void insert(int index, long [] list) {
        insert(index, list, 0, list.length);
    }

    /** {@inheritDoc} **/
    @Override
    public void insert(int index, long [] list, int offset, int length) {
        int size = size();
        if (index < 0 || index > size)
            throw new ArrayIndexOutOfBoundsException(index);
        if (index == size) {
            add(list, offset, length);
            return;
        }

        // When the whole block fits before _head, it is copied there and _head moves back by
        // length.
        if (index == 0 && _head >= length) { // make use of point _head
            System.arraycopy(list, offset, _data, _head-length, length);
            _head -= length;

            modCount++;

            return;
        }

        ensureCapacity(size+length);

        // The part from index onward shifts up by length first, opening a gap that the block then
        // fills.
        System.arraycopy(_data, _head+index, _data, _head+index+length,
                _tail-_head-index);
        _tail += length;
        System.arraycopy(list, offset, _data, _head+index, length);

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public long get(int index) {
        if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);

        return _data[_head+index];
    }

    /** {@inheritDoc} **/
    @Override
    public long set(int index, long value) {
        if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);

        long oldValue = _data[_head+index];

        // Writing an equal value is not counted as a modification, so open iterators stay valid.
        if (oldValue != value) {
            _data[_head+index] = value;
            modCount++;
        }

        return oldValue;
    }

    /** {@inheritDoc} **/
    @Override
    public void clear() {
        // The array keeps its length; only the window is reset, and old values stay in their slots
        // until overwritten.
        _tail = _head = 0;
        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean remove(long value) {
        // Only the first occurrence is removed; at the front it costs only a _head increment, at
        // the last slot only a _tail decrement.
        for (int i=_head; i<_tail; i++) {
            if (_data[i] == value) {
                if (i == _head) {
                    _head ++;
                } else if (i != (-- _tail)){
                    // After _tail is decremented, _tail - i is the number of elements after i that
                    // move down.
                    System.arraycopy(_data, i+1, _data, i, _tail-i);
                }

                if (_head == _tail) {
                    _head = _tail = 0;
                }

                modCount++;

                return true;
            }
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public long removeAt(int index) {
        if (index < 0 || index >= size())
            throw new ArrayIndexOutOfBoundsException(index);

        final long value = _data[_head + index];

        // Removing index 0 only advances _head; removing the last element only lowers _tail;
        // anything else shifts the following elements down one slot.
        if (index == 0) {
            _head ++;
        } else if (index + _head != (-- _tail)) {
            System.arraycopy(_data, _head + index + 1, _data,
                    _head + index, _tail-_head-index);
        }

        if (_head == _tail) {
            _head = _tail = 0;
        }

        modCount++;

        return value;
    }

    /** {@inheritDoc} **/
    @Override
    public void remove(int index, int length) {
        int size = size();

        if (index < 0 || index >= size || length > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        if (length <= 0) {
            throw new IllegalArgumentException("length must be greator than 0");
        }

        // lastIndex is the logical index one past the removed run; e.g. size 6, index 2, length 3
        // gives lastIndex 5, so the single element at 5 moves to 2 and _tail drops by 3.
        final int lastIndex = index + length;
        if (index == 0) {
            _head += length;
        } else if (lastIndex != size) {
            System.arraycopy(_data, _head + lastIndex, _data, _head + index,
                    _tail - _head - lastIndex);
            _tail -= length;
        } else {
            _tail -= length;
        }

        if (_head == _tail) {
            _head = _tail = 0;
        }

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void reverse() {
        // Swaps pairs from the outside in; the middle element of an odd-sized list stays put.
        for(int i=_head, j=_tail-1; i<j; i++, j--)
            swap0(i, j);

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void reverse(int fromIndex, int toIndex) {
        int size = size();

        if (fromIndex < 0 || fromIndex >= size)
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        if (toIndex > size)
            throw new ArrayIndexOutOfBoundsException(toIndex);
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("from cannot be greater than to");

        // toIndex is exclusive, so the elements from fromIndex to toIndex - 1 are reversed in
        // place.
        for(int i=fromIndex+_head, j=toIndex+_head-1; i<j; i++, j--)
            swap0(i, j);

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void shuffle(Random rnd) {
        int size = size();
        // Fisher-Yates: each slot from the last down to the second is swapped with a uniformly
        // chosen slot at or below it, so every ordering is equally likely given a uniform rnd.
        for (int i=size; i>1; i--)
            swap0(_head + i - 1, _head + rnd.nextInt(i));

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public long [] toArray() {
        int size = size();
        final long [] array = new long [size];

        System.arraycopy(_data, _head, array, 0, size);

        return array;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
	@Override
	public long [] toArray(int begin, int len) {
		
		int size = size();
		
		// The range begin to begin + len - 1 must lie wholly inside the list; a zero len is
		// rejected rather than giving an empty array.
		if(begin < 0 || begin >= size) {
			throw new ArrayIndexOutOfBoundsException(begin);
		}
		
		if(len <= 0) {
			throw new IllegalArgumentException("len must be greater than 0");
		}
		
		if(begin + len > size) {
			throw new ArrayIndexOutOfBoundsException(begin + len);
		}
		
		long [] arrayOfValue = new long[len];
		
		System.arraycopy(_data, _head + begin, arrayOfValue, 0, len);
		
		return arrayOfValue;
		
	}


    /** {@inheritDoc} **/
    @Override
    public void sort() {
        // Only the live window is sorted; free slots outside it are left alone.
        Arrays.sort(_data, _head, _tail);
        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void sort(int fromIndex, int toIndex) {
        int size = size();

        if (fromIndex < 0 || fromIndex >= size) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        // fromIndex is inclusive and toIndex exclusive, and the range must hold at least one
        // element.
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException(
                    "fromIndex must be smaller than toIndex");
        }
        if (toIndex > size) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }

        Arrays.sort(_data, _head+fromIndex, _head+toIndex);

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void fill(long value) {
        for(int i=_head; i<_tail; i++)
            _data[i] = value;

        modCount++;
    }

    /** {@inheritDoc} **/
    @Override
    public void fill(int fromIndex, int toIndex, long value) {
        int size = size();

        if (fromIndex < 0 || fromIndex >= size) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException(
                    "fromIndex must be smaller than toIndex");
        }
        if (toIndex > size) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }

        // Logical bounds are shifted by _head to raw indexes before writing.
        for (int i=fromIndex + _head, j=toIndex + _head; i<j; i++)
            _data[i] = value;

        modCount++;
    }

    /**
     * Binary search over the raw array range [fromIndex, toIndex).
     */
    private final int binarySearch0(int fromIndex, int toIndex, long key) {
        // Works on raw indexes and expects that range sorted ascending; a miss returns -(insertion
        // point + 1), also as a raw index.
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int mid = (low + high) >>> 1;
            long midVal = _data[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /** {@inheritDoc} **/
    @Override
    public int binarySearch(long key) {
        // Converts to logical indexes: a hit subtracts _head, and for a miss adding _head to -(low
        // + 1) gives -((low - _head) + 1); e.g. _head 2 and raw insertion point 5 give -4, logical
        // insertion point 3.
        int index = binarySearch0(_head, _tail, key);

        if (index >= 0)
            return index - _head;
        return index + _head;
    }

    /** {@inheritDoc} **/
    @Override
    public int binarySearch(long key, int fromIndex, int toIndex) {
        int size = size();

        if (fromIndex < 0 || fromIndex >= size) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
        }
        if (toIndex > size) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }

        // Same conversion as binarySearch(long); results are relative to the list start, not to
        // fromIndex.
        int index = binarySearch0(_head + fromIndex, _head + toIndex, key);

        if (index >= 0)
            return index - _head;
        return index + _head;
    }

    /** {@inheritDoc} **/
    @Override
    public int indexOf(long value) {
        for (int i=_head; i<_tail; i++) {
            if (_data[i] == value)
                return i - _head;
        }

        return -1;
    }

    /** {@inheritDoc} **/
    @Override
    public int indexOf(int offset, long value) {
        // The search starts at logical index offset and returns an index relative to the list
        // start, or -1.
        if (offset >= size())
            throw new ArrayIndexOutOfBoundsException(offset);
        // offset should not be negative

        for (int i=_head+offset; i<_tail; i++) {
            if (_data[i] == value)
                return i - _head;
        }

        return -1;
    }

    /** {@inheritDoc} **/
    @Override
    public int lastIndexOf(long value) {
        for (int i=_tail-1; i>=_head; i--) {
            if (_data[i] == value)
                return i - _head;
        }

        return -1;
    }

    /** {@inheritDoc} **/
    @Override
    public int lastIndexOf(int offset, long value) {
        // Scans backward from the last element and stops at offset, so it finds the last
        // occurrence at or after offset, never one before it.
        if (offset >= size())
            throw new ArrayIndexOutOfBoundsException(offset);
        // offset should not be negative

        for (int i=_tail-1, j=_head+offset; i>=j; i--) {
            if (_data[i] == value)
                return i - _head;
        }

        return -1;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean contains(long value) {
        for (int i=_head; i<_tail; i++) {
            if (_data[i] == value)
                return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public long max() {
        // An empty list has no extreme, so an exception is thrown instead of returning a sentinel
        // value.
        if (size() == 0)
            throw new IllegalStateException("cannot find maximum of an empty list");

        long max = _data[_head];

        for (int i=_head+1; i<_tail; i++) {
            if (_data[i] > max)
                max = _data[i];
        }

        return max;
    }

    /** {@inheritDoc} **/
    @Override
    public long min() {
        if (size() == 0)
            throw new IllegalStateException("cannot find minimum of an empty list");

        long min = _data[_head];

        for (int i=_head+1; i<_tail; i++) {
            if (_data[i] < min)
                min = _data[i];
        }

        return min;
    }

    /** {@inheritDoc} **/
    @Override
    public void rotate(int n) {
        int size = size();

        if (size == 0)
            return;

        // n is normalised into 0 to size - 1; e.g. n = -1 with size 5 gives -1, then 4, which is
        // the same rotation.
        n %= size;
        if (n < 0) n += size;
        if (n == 0) return;

        // Cycle-leader rotation: each cycle carries the element at start forward by n slots,
        // wrapping, until it returns to start, and numMoved ends the loop once all size elements
        // are placed; with size 4 and n 2 the cycles are 0-2 and 1-3.
        for (int start=0, numMoved=0; numMoved!=size; start++) {
            long current = _data[_head + start];
            int i=start;
            do {
                i += n;
                if (i >= size) i -= size;
                long next = _data[_head + i];
                _data[_head + i] = current;
                current = next;
                numMoved ++;
            } while (i != start);
        }

        modCount++;
    }

    /**
     * Swaps raw array indexes without adding _head or touching modCount; callers do both.
     */
    protected void swap0(int i, int j) {
        long tmp = _data[i];
        _data[i] = _data[j];
        _data[j] = tmp;
    }

    /** {@inheritDoc} **/
    @Override
    public void swap(int i, int j) {
        int size = size();
        if (i >= size)
            throw new ArrayIndexOutOfBoundsException(i);
        if (j >= size)
            throw new ArrayIndexOutOfBoundsException(j);

        // Logical indexes are converted to raw ones before swapping.
        swap0(_head+i, _head+j);

        modCount++;
    }
    
    @Override
    public boolean foreach(LongWalker walker) {
        // Visits elements in order and stops as soon as the walker returns false, reporting false;
        // true means every element was visited. _tail is reread on each step.
        for (int i=_head; i<_tail; i++) {
            if (!walker.walk(_data[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public LongIterator iterator() {
        // Each iterator captures modCount now, so a later counted change made outside it makes its
        // next call throw ConcurrentModificationException.
        return new InternalIterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        int size = size();

        // Each element is followed by a newline; an empty list yields an empty string.
        for (int i=0; i<size; i++)
            builder.append(get(i)).append("\n");

        return builder.toString();
    }

    /**
     * Cursor-style iterator: next() advances and reports whether an element exists, value() reads
     * the current one, and remove() deletes it.
     */
    protected class InternalIterator implements LongIterator {
        /**
         * Raw index of the current element; starts one before _head.
         */
        protected int _pos;
        /**
         * True only between a successful next() and the following remove() or failed next().
         */
        protected boolean _found;
        /**
         * Expected outer modCount; it shadows the list's field, so the outer one is reached as
         * LongArrayList.this.modCount.
         */
        protected int modCount;

        protected InternalIterator() {
            _pos = _head - 1;
            modCount = LongArrayList.this.modCount;
        }

        @Override
        public boolean next() {
            _found = false;

            if (LongArrayList.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }

            // Advancing is allowed only while another live element remains after _pos.
            if (_pos < _tail - 1) {
                ++ _pos;
                _found = true;
            } else {
                return false;
            }

            return true;
        }

        @Override
        public void remove() {
            if (!_found)
                throw new IllegalStateException();

            assert _pos < _tail;

            if (LongArrayList.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }

            _found = false;
            // Deleting the first element advances _head, which leaves _pos one before the new
            // first element, so next() lands on it without adjustment.
            if (_pos == _head) {
                ++_head;
            } else if (_pos != (--_tail)) {
                // For a middle element the rest shift down onto _pos, so _pos steps back to make
                // next() visit the shifted element; deleting the last element only lowers _tail.
                System.arraycopy(_data, _pos+1, _data, _pos, _tail-_pos);
                -- _pos;
            }

            // When the list empties, all indexes reset to 0, and next() then finds nothing because
            // 0 is not below _tail - 1, which is -1.
            if (_head == _tail)
                _head = _tail = _pos = 0;

            // The iterator's own removal updates both counts together, so this iterator stays
            // valid while any others fail fast.
            modCount = ++ LongArrayList.this.modCount;
        }

        @Override
        public long value() {
            if (!_found)
                throw new IllegalStateException();

            assert _pos < _tail;

            if (LongArrayList.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }

            return _data[_pos];
        }
    }
}
