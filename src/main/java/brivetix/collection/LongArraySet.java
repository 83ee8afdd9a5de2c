/*
 * Keeps a set of distinct longs in the slice _data[_head.._tail) of one array, finding members by
 * linear scan, so each contains and add costs time proportional to the size. Removing the first
 * live item just advances _head; other single removals move the last item into the gap, and bulk
 * removals do the same after trimming matching runs from both ends, while removeAt shifts later
 * items to keep their order. When the set becomes empty both indices go back to 0, and
 * ensureCapacity either compacts items to index 0 or grows the array. Structural changes bump
 * modCount, which the iterator compares to fail fast with ConcurrentModificationException.
 */
package brivetix.collection;

import brivetix.util.BooleanWrapper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * Array-backed set implementation of LongSet.
 * 
 */
public class LongArraySet implements LongSet {
    /**
     * Backing storage; only indices from _head up to but not including _tail hold live items, and
     * slots outside that range are stale.
     */
    protected long[] _data;

    /**
     * _head is the index of the first live item and _tail one past the last, so size() is _tail -
     * _head and 0 <= _head <= _tail <= _data.length.
     */
    protected int _head;
    protected int _tail;

    protected final static int DEFAULT_CAPACITY = 10;

    /**
     * Counts structural changes; InternalIterator snapshots it and compares it on each call.
     */
    protected volatile int modCount = 0;
    
    public final int getModCount() {
      return modCount;
    }
    
    public LongArraySet() {
	this(DEFAULT_CAPACITY);
    }
    
    public LongArraySet(int capacity) {
	_data = new long[capacity];
    }
    
    /**
     * Sized exactly to the source's size, so writing at _tail without ensureCapacity stays in
     * bounds; duplicates in the source are skipped by contains and just leave spare room.
     */
    public LongArraySet(final LongCollection collection) {
	this(collection.size());
	collection.foreach(new LongWalker() {
		@Override
		public boolean walk(long v) {
		    if (!contains(v)) {
			_data[_tail++] = v;
		    }
		    return true;
		}
	    });
    }
    
    /**
     * pos counts from _head, so get(0) is the first live item, not _data[0].
     */
    public long get(int pos) {
	if (pos >= size()) {
	    throw new ArrayIndexOutOfBoundsException(pos);
	}
	return _data[_head+pos];
    }
    
    /**
     * Makes room for minCapacity items, growing the array or compacting
     * the items to its start as needed.
     */
    public void ensureCapacity(int minCapacity) {
	if (minCapacity > _data.length) {
	    final int size = size();
	    // Grows by about half, so a 10-slot array becomes 16 (15 + 1), unless minCapacity asks for
	    // more, in which case exactly minCapacity is used.
	    int newCapacity = ((_data.length * 3) >> 1) + 1;
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    long[] newData = new long[newCapacity];
	    System.arraycopy(_data, _head, newData, 0, size);
	    _data = newData;
	    _tail = size;
	    _head = 0;
	    ++modCount;
	} else {
	    final int size = size();
	    // The array is big enough overall but the free slots after _tail may be too few: with
	    // length 10, _head 4, _tail 10 and minCapacity 7, one more slot is needed and none is
	    // free, so the 6 items slide to indices 0..5 and _tail becomes 6; System.arraycopy copes
	    // with the overlapping ranges.
	    if (minCapacity - size > (_data.length - _tail)) {
		System.arraycopy(_data, _head, _data, 0, size);
		_tail = size;
		_head = 0;
		++modCount;
	    }	
	}
    }
    
    @Override
    public int size() {
	return _tail - _head;
    }

    @Override
    public boolean isEmpty() {
	return (_head == _tail);
    }

    @Override
    public boolean add(long value) {
	if (contains(value)) {
	    return false;
	} else {
	    // Must run before the write at _tail, since ensureCapacity may move the items and change
	    // _tail.
	    ensureCapacity(size() + 1);
	    _data[_tail++] = value;
	    ++modCount;
	    return true;
	}
    }

    @Override
    public boolean containsAll(final LongCollection collection) {
	return collection.foreach(new LongWalker() {
		@Override
		public boolean walk(long v) {
		    return contains(v);
		}
	    });
    }

    @Override
    public boolean containsAll(long[] values) {
	for (long v : values) {
	    if (!contains(v)) {
		return false;
	    }
	}
	return true;
    }

    @Override
    public boolean addAll(final LongCollection collection) {
	int size = collection.size();
	if (size == 0) {
	    return false;
	}
	// Reserving room for every incoming value up front lets the walker write at _tail directly;
	// values already present just leave spare slots, and modCount is bumped once after the walk if
	// anything was added.
	ensureCapacity(size() + size);
	final BooleanWrapper modified = new BooleanWrapper(false);
	collection.foreach(new LongWalker() {
		@Override
		public boolean walk(long v) {
		    if (!contains(v)) {
			_data[_tail++] = v;		  
			modified.set(true);
		    }
		    return true;
		}
	    });
	if (modified.get()) {
	    ++modCount;
	    return true;
	}
	return false;
    }

    @Override
    public boolean addAll(long[] values) {
	int size = values.length;
	ensureCapacity(size() + size);
	boolean modified = false;
	// Values are appended in reverse array order; a value repeated within the array is added once,
	// because contains sees the copy appended earlier.
	for (int u = values.length - 1; u >= 0; --u) {
	    if (!contains(values[u])) {
		_data[_tail++] = values[u];
		modified = true;
	    }
	}
	if (modified) {
	    ++modCount;
	    return true;
	}
	return false;
    }

    @Override
    public boolean retainAll(final LongCollection collection) {
	int initialSize = size();
	// Trimming non-members from both ends first drops them by moving _head and _tail, with no
	// copying.
	while ((_head < _tail) && !collection.contains(_data[_head])) {
	    ++_head;
	}
	while ((_head < _tail) && !collection.contains(_data[_tail - 1])) {
	    --_tail;
	}
	// Walks inward from the end; a dropped item is replaced by the current last item, which lies
	// above u and so was already checked and kept, and the item at _head was settled by the first
	// loop. Example: [1,2,3,4] retaining {1,3,4}: u=2 keeps 3, u=1 drops 2 and copies 4 into it,
	// giving [1,4,3].
	for (int u = _tail - 2; u > _head; --u) {
	    if (!collection.contains(_data[u])) {
		_data[u] = _data[--_tail];
	    }
	}
	if (initialSize != size()) {
	    ++modCount;
	    // An emptied set restarts at index 0 so later adds use the array from its start.
	    if (_head == _tail) {
		_head = _tail = 0;
	    }
	    return true;
	}
	return false;
    }

    @Override
    public boolean retainAll(long[] values) {
	int initialSize = size();
	// Arrays.binarySearch requires values to be sorted ascending, so a sorted copy is searched.
	// The same holds in removeAll(long[]).
	values = values.clone();
	Arrays.sort(values);
	// Each membership test is a binary search over the sorted copy instead of a scan.
	while ((_head < _tail) && (Arrays.binarySearch(values, _data[_head]) < 0)) {
	    ++_head;
	}
	while ((_head < _tail) && (Arrays.binarySearch(values, _data[_tail - 1]) < 0)) {
	    --_tail;
	}
	for (int u = _tail - 2; u > _head; --u) {
	    if (Arrays.binarySearch(values, _data[u]) < 0) {
		_data[u] = _data[--_tail];
	    }
	}
	if (initialSize != size()) {
	    ++modCount;
	    if (_head == _tail) {
		_head = _tail = 0;
	    }
	    return true;
	}
	return false;    
    }

    @Override
    public boolean removeAll(final LongCollection collection) {
	int initialSize = size();
	// Same trimming and swap-with-last scheme as retainAll(LongCollection), with the membership
	// test inverted.
	while ((_head < _tail) && collection.contains(_data[_head])) {
	    ++_head;
	}
	while ((_head < _tail) && collection.contains(_data[_tail - 1])) {
	    --_tail;
	}
	for (int u = _tail - 2; u > _head; --u) {
	    if (collection.contains(_data[u])) {
		_data[u] = _data[--_tail];
	    }
	}
	if (initialSize != size()) {
	    ++modCount;
	    if (_head == _tail) {
		_head = _tail = 0;
	    }
	    return true;
	}
	return false;
    }

    @Override
    public boolean removeAll(long[] values) {
	int initialSize = size();
	values = values.clone();
	Arrays.sort(values);
	while ((_head < _tail) && (Arrays.binarySearch(values, _data[_head]) >= 0)) {
	    ++_head;
	}
	while ((_head < _tail) && (Arrays.binarySearch(values, _data[_tail - 1]) >= 0)) {
	    --_tail;
	}
	for (int u = _tail - 2; u > _head; --u) {
	    if (Arrays.binarySearch(values, _data[u]) >= 0) {
		_data[u] = _data[--_tail];
	    }
	}
	if (initialSize != size()) {
	    ++modCount;
	    if (_head == _tail) {
		_head = _tail = 0;
	    }
	    return true;
	}
	return false;
    }

    @Override
    public void clear() {
	// Slots are not zeroed; resetting both indices marks them all free.
	_head = _tail = 0;
	++modCount;
    }   

    /**
     * Remove the first matching instance of value.
     */
    @Override
    public boolean remove(long value) {
	for (int u = _head; u < _tail; ++u) {
	    if (_data[u] == value) {
		// move either the head or the u-item
		if (u == _head) {
		    ++_head;
		} else {
		    // --_tail drops the last slot, and unless the match was that last item it is copied
		    // into the gap, so [5,6,7,8] minus 6 becomes [5,8,7].
		    if (--_tail != u) {
			_data[u] = _data[_tail];
		    }
		}
		// head == tail, start over!
		if (_head == _tail) {
		    _head = _tail = 0;
		}
		++modCount;
		return true;
	    }
	}
	return false;
    }

    @Override
    public long[] toArray() {
	// Returns a new array of just the live items, in stored order.
	int size = size();
	long[] result = new long[size];
	System.arraycopy(_data, _head, result, 0, size);
	return result;
    }

    @Override
    public boolean contains(long value) {
	for (int u = _head; u < _tail; ++u) {
	    if (_data[u] == value) {
		return true;
	    }
	}
	return false;
    }
  
    @Override
    public boolean foreach(LongWalker walker) {
	// Stops and returns false as soon as the walker returns false; true means every item was
	// visited.
	for (int u = _head; u < _tail; ++u) {
	    if (!walker.walk(_data[u])) {
		return false;
	    }
	}
	return true;	
    }

    /**
     * Return and remove the item at pos.
     */
    public long removeAt(int pos) {
	if ((pos >= 0) && (pos < size())) {
	    long t = _data[_head+pos];
	    // Unlike remove(long), this keeps the order of the rest: pos 0 just advances _head, the
	    // last item is dropped by --_tail, and any other pos shifts the items after it down one
	    // slot, e.g. pos 1 in [5,6,7,8] gives [5,7,8].
	    if (pos == 0) {     
		// optimized FIFO remove
		++_head;
	    } else if ((pos + _head) != --_tail) {
		// slooow path!
		System.arraycopy(_data, _head + pos + 1, _data, _head + pos, _tail - _head - pos);
	    }
	    // head == tail, start over!
	    if (_head == _tail) {
		_head = _tail = 0;
	    }  
	    ++modCount;
	    return t;
	}
	throw new ArrayIndexOutOfBoundsException(pos);
    }
  
    /**
     * Cursor over the live slots; _pos is an absolute index into _data, and _found records whether
     * it points at an item that value() and remove() may use.
     */
    protected class InternalIterator implements LongIterator {

	protected boolean _found;
	protected int _pos;
	protected int modCount;
	
	protected InternalIterator() {
	    // Starts one before _head so the first next() lands on _head.
	    _pos = _head - 1;
	    modCount = LongArraySet.this.modCount;
	}

	@Override
	public boolean next() {
	    _found = false;
	    if (LongArraySet.this.modCount != modCount) {
		throw new ConcurrentModificationException();
	    }
	    // Steps by index only; the modCount check above ensures _head and _tail were not changed
	    // elsewhere since the snapshot.
	    if (_pos < (_tail - 1)) {
		++_pos;
		_found = true;
		return true;
	    }
	    return false;
	}

	@Override
	public void remove() {
	    if (!_found) {
		throw new IllegalStateException();
	    }
	    assert(_pos < _tail);
	    if (LongArraySet.this.modCount != modCount) {
		throw new ConcurrentModificationException();
	    }
	    // shouldn't throw again.
	    _found = false;
	    // Removing at _head leaves _pos one below the new _head, so next() moves onto it; removing
	    // elsewhere copies the last item into _pos and steps _pos back so that item is visited
	    // next, and removing the last item just ends the walk.
	    if (_pos == _head) {     
		// optimized FIFO remove
		++LongArraySet.this._head;
	    } else if (_pos != --LongArraySet.this._tail) {
		// move the last item into the freed slot and revisit it
		_data[_pos--] = _data[_tail];
	    }
	    // head == tail, start over!
	    if (LongArraySet.this._head == LongArraySet.this._tail) {
		LongArraySet.this._head = LongArraySet.this._tail = 0;
		// With the set empty, _pos 0 is not below _tail - 1 = -1, so next() returns false.
		_pos = 0;
	    }  
	    // Taking the new count keeps this iterator's own removals from tripping its check.
	    modCount = ++LongArraySet.this.modCount;
	}

	@Override
	public long value() {
	    if (!_found) {
		throw new IllegalStateException();
	    }
	    assert(_pos < _tail);
	    if (LongArraySet.this.modCount != modCount) {
		throw new ConcurrentModificationException();
	    }
	    return LongArraySet.this._data[_pos];
	}  
    }
    
    @Override
    public LongIterator iterator() {
	return new InternalIterator();
    }
    
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	// Prints items in stored order, one per line, each followed by a newline.
	for (int i = 0; i < size(); ++i) {
	      sb.append(get(i)).append("\n");
	}
	return sb.toString();
    }  
}
