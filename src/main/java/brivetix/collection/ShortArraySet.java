package brivetix.collection;

import brivetix.util.BooleanWrapper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * Simple implemetation of ShortSet interface.
 */
public class ShortArraySet implements ShortSet {

    /**
     * Live elements occupy _data[_head, _tail). Slots outside that range hold stale values.
     * Removals can advance _head, so free space may sit at both ends. Removals that move the last
     * element into a gap do not keep element order.
     */
    protected short[] _data;
    // index of the first (inclusive) element in _data.
    protected int _head;
    // index to the behind last (exclusive) element in _data.
    protected int _tail;
    // initial capacity
    protected final static int DEFAULT_CAPACITY = 10;
    // to support concurrent modifications detection
    protected volatile int modCount = 0;

    public final int getModCount() {
        return modCount;
    }

    /**
     * Constructor. Construct empty instance with 10 entries capacity.
     */
    public ShortArraySet() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructor. Construct empty instance with specified capacity.
     */
    public ShortArraySet(int capacity) {
        _data = new short[capacity];
    }

    /**
     * Constructor. Construct ShortArraySet from specified short
     * collection.
     */
    public ShortArraySet(ShortCollection coll) {
        // Capacity equals coll.size(). Duplicates in coll are skipped by contains(), so _tail
        // never passes that capacity.
        this(coll.size());
        coll.foreach(new ShortWalker() {
                @Override
                public boolean walk(short elem) {
                    if (! contains(elem)) {
                        _data[_tail++] = elem;
                    }
                    return true;
                }
            });
    }

    /**
     * Return short value by specified index.
     */
    public short get(int idx) {
        // idx is relative to _head, not an index into _data.
        if (idx >= size()) {
            throw new ArrayIndexOutOfBoundsException(idx);
        }
        return _data[_head + idx];
    }

    /**
     * Ensure minimum capacity. That means the new capacity will be
     * more than specified min_capacity in most cases but could be
     * smaller when current capacity is big enough and there is enough
     * space at _head or _tail.
     */
    public void ensureCapacity(int min_capacity) {
        // Grows by about 1.5x: a 10-slot array becomes (10*3>>1)+1 = 16, raised to min_capacity if
        // that is larger. The copy packs the elements to index 0.
        if (min_capacity > _data.length) {
            // current capacity is not enough
            int size = size();
            // calculate capacity, new capacity must be:
            // 1. larger than minumum capacity;
            // 2. larger than _data.length*1.5+1
            int new_capacity = (_data.length * 3 >> 1) + 1;
            if (new_capacity < min_capacity) {
                new_capacity = min_capacity;
            }
            short[] new_data = new short[new_capacity];
            // copy data
            System.arraycopy(_data, _head, new_data, 0, size);
            _data = new_data;
            _head = 0;
            _tail = size;
            modCount++;
        } else {
            // check if min_capacity is satisifed
            int size = size();
            // There is enough total room but too little behind _tail. For example, length 10,
            // _head 6, _tail 10 and min_capacity 5 need 1 slot at the rear and have 0, so the
            // elements slide to the front.
            if (min_capacity - size > _data.length - _tail) {
                // Even though new capacity is big enough it has NOT
                // enough space at the rear. So move existing elements.
                System.arraycopy(_data, _head, _data, 0, size);
                _head = 0;
                _tail = size;
                modCount++;
            }
        }
    }

    @Override
    public int size() {
        return (_tail - _head);
    }

    @Override
    public boolean isEmpty() {
        return (_head == _tail);
    }

    /**
     * Add short value to this set.
     *
     * @return true if successfully modified as a result of the call,
     * false otherwise.
     */
    @Override
    public boolean add(short elem) {
        // Linear scan, so add is O(size). The duplicate check runs before any array growth or
        // compaction.
        if (contains(elem)) {
            // element is in set already
            return false;
        }
        // ensure capacity which guarantees there is enough
        // capacity at tail.
        ensureCapacity(size() + 1);
        _data[_tail++] = elem;
        modCount++;
        return true;
    }

    /**
     * Implementation of ShortCollection interface.
     */

    /**
     * @return true if values in argument coll are all in this array set.
     */
    @Override
    public boolean containsAll(ShortCollection coll) {
        // Returns false at the first element of coll that is missing, since foreach stops when
        // walk returns false.
        return coll.foreach(new ShortWalker() {
                @Override
                public boolean walk(short elem) {
                    return contains(elem);
                }
            });
    }

    @Override
    public boolean containsAll(short[] array) {
        for (short elem : array) {
            if (!contains(elem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Add all elements in coll to this set if they are not in this set.
     *
     * @return whether this set was modified.
     */
    @Override
    public boolean addAll(ShortCollection coll) {
        // Room for all of coll is reserved up front, so the walker can write at _tail without
        // checks. Elements already present leave that room unused.
        int extra = coll.size();
        if (extra == 0) {
            return false;
        }

        // ensure capacity
        ensureCapacity(size() + extra);

        // add elements, use BooleanWrapper to hold intermid value flag
        // since local variable could NOT be modified in anonym class
        // body.
        final BooleanWrapper flag = new BooleanWrapper(false);
        coll.foreach(new ShortWalker() {
                @Override
                public boolean walk(short elem) {
                    if (! contains(elem)) {
                        // element is not in this set, add element
                        _data[_tail++] = elem;
                        // remember the flag
                        flag.set(true);
                    }
                    return true;
                }
            });
        if (flag.get()) {
            // at least one element is added to this set, so this set
            // was definitely modified.
            modCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(short[] array) {
        // ensure capacity. Be conservative here, update _tail by one
        // for every element as new element may be in this set.
        int extra = array.length;
        ensureCapacity(size() + extra);
        // add elements
        boolean flag = false;
        // contains() also sees elements added earlier in this loop, so duplicates within array are
        // stored once.
        for (int idx = array.length - 1; idx >= 0; idx--) {
            // TODO: search itself is slow.
            if (! contains(array[idx])) {
                // element is not in this set, add element
                _data[_tail++] = array[idx];
                // remember the flag
                flag = true;
            }
        }
        if (flag) {
            // at least one element is added to this set, so this set
            // was definitely modified.
            modCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean retainAll(ShortCollection coll) {
        int old_size = size();

        // find untouched heading and trailing elements
        while ((_head < _tail) && !coll.contains(_data[_head])) {
            _head++;
        }
        while ((_head < _tail) && !coll.contains(_data[_tail-1])) {
            _tail--;
        }

        // Link-list like deletion.... for internal elements.
        // for every element in array from _head+1 to _tail-1
        int p0 = _head, p1 = _tail-2;
        while (p1 > p0) {
            if (! coll.contains(_data[p1])) {
                _data[p1] = _data[--_tail];
            }
            --p1;
        }

        if (old_size != size()) {
            // modified
            modCount++;
            // An emptied set restarts at index 0, so the whole array is free at the rear again.
            if (_head == _tail) {
                _head = _tail = 0;
            }
            return true;
        }
        // NOT modified.
        return false;
    }

    @Override
    public boolean retainAll(short[] array) {
        int old_size = size();
        array = array.clone();
        Arrays.sort(array);
        // find untouched heading and trailing elements
        // NOTE: use binarySearch() to speed up
        while ((_head < _tail) && Arrays.binarySearch(array, _data[_head]) < 0) {
            _head++;
        }
        while ((_head < _tail) && Arrays.binarySearch(array, _data[_tail-1]) < 0) {
            _tail--;
        }

        // Link-list like deletion.... for internal elements.
        //
        // for every element in array from _head+1 to _tail-1.
        // p0 always <= p1.
        int p0 = _head, p1 = _tail-2;
        // Same downward swap-with-last scheme as retainAll(ShortCollection).
        while (p1 > p0) {
            // NOTE: use binarySearch() to speed up.
            if (Arrays.binarySearch(array, _data[p1]) < 0) {
                _data[p1] = _data[--_tail];
            }
            --p1;
        }

        if (old_size != size()) {
            // modified
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
            return true;
        }
        // NOT modified.
        return false;
    }

    @Override
    public boolean removeAll(ShortCollection coll) {
        int old_size = size();

        // find untouched heading and trailing elements
        while ((_head < _tail) && coll.contains(_data[_head])) {
            _head++;
        }
        while ((_head < _tail) && coll.contains(_data[_tail-1])) {
            _tail--;
        }

        // Link-list like deletion.... for internal elements.
        // for every element in array from _head+1 to _tail-1
        int p0 = _head, p1 = _tail-2;
        while (p1 > p0) {
            if (coll.contains(_data[p1])) {
                _data[p1] = _data[--_tail];
            }
            --p1;
        }

        if (old_size != size()) {
            // modified
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
            return true;
        }
        // NOT modified.
        return false;
    }

    @Override
    public boolean removeAll(short[] array) {
        int old_size = size();
        array = array.clone();
        Arrays.sort(array);
        // find untouched heading and trailing elements
        // NOTE: use binarySearch() to speed up
        while ((_head < _tail) && (Arrays.binarySearch(array, _data[_head]) >= 0)) {
            _head++;
        }
        while ((_head < _tail) && (Arrays.binarySearch(array, _data[_tail-1]) >= 0)) {
            _tail--;
        }

        // Link-list like deletion.... for internal elements.
        //
        // for every element in array from _head+1 to _tail-1.
        // p0 always <= p1.
        int p0 = _head, p1 = _tail-2;
        while (p1 > p0) {
            // NOTE: use binarySearch() to speed up.
            if (Arrays.binarySearch(array, _data[p1]) >= 0) {
                _data[p1] = _data[--_tail];
            }
            --p1;
        }

        if (old_size != size()) {
            // modified
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
            return true;
        }
        // NOT modified.
        return false;
    }

    @Override
    public void clear() {
        // reset data.
        _head = _tail = 0;
        modCount++;
    }

    @Override
    public boolean remove(short elem) {
        // linear search and remove element
        for (int idx = _head; idx < _tail; idx++) {
            if (_data[idx] == elem) {
                // found it.
                if (idx == _head) {
                    // head element needs to be deleted
                    _head++;
                } else {
                    if ((idx+1) == _tail) {
                        --_tail;
                    }
                    else {
                        // The gap is filled with the last element, so removal costs O(1) after the
                        // search but reorders the set.
                        _data[idx] = _data[--_tail];
                    }
                }
                if (_head == _tail) {
                    // set set becomes empty, reset array
                    _head = _tail = 0;
                }
                modCount++;
                return true;
            }
        }
        return false;
    }

    @Override
    public short[] toArray() {
        int size = size();
        short[] copy = new short[size];
        System.arraycopy(_data, _head, copy, 0, size);
        return copy;
    }

    @Override
    public boolean contains(short elem) {
        for (int idx = _head; idx < _tail; idx++) {
            if (_data[idx] == elem) {
                // found it.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean foreach(ShortWalker walker) {
        for (int idx = _head; idx < _tail; idx++) {
            if (!walker.walk(_data[idx])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove value at specified index.
     * @return  removed short value.
     */
    public short removeAt(int idx) {
        // Negative or too large idx throws ArrayIndexOutOfBoundsException.
        if (idx >= 0 && idx < size()) {
            // valid index
            short elem = _data[_head + idx];
            if (idx == 0) {
                // head element needs to be deleted
                _head++;
            } else {
                if ((idx+_head+1) == _tail) {
                    --_tail;
                }
                else {
                    // Unlike remove(short), this shifts the tail to keep order. Example: _head 2,
                    // _tail 7, idx 1 gives _tail 6 and copies 3 elements from slot 4 to slot 3.
                    --_tail;
                    // shift the following elements one slot to the front
                    System.arraycopy(_data, idx+_head+1, _data, idx+_head, _tail-_head-idx);
                }
            }
            if (_head == _tail) {
                // set set becomes empty, reset array
                _head = _tail = 0;
            }
            modCount++;
            return elem;
        } else {
            throw new ArrayIndexOutOfBoundsException(idx);
        }
    }


    @Override
    public ShortIterator iterator() {
        return new InternalIterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < size(); idx++) {
            sb.append(get(idx)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Internal Iterator class.
     */
    protected class InternalIterator implements ShortIterator {
        /**
         * _pos starts one before _head, and next() moves it forward. remove() keeps this modCount
         * in step with the set's, so the iterator stays usable after its own removals.
         */
        protected boolean _found;
        protected int _pos;
        protected int modCount = ShortArraySet.this.modCount;

        public InternalIterator() {
            _pos = _head - 1;
        }

        @Override
        public boolean next() {
            _found = false;
            if (ShortArraySet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            if (_pos < _tail-1) {
                _pos++;
                _found = true;
                return true;
            }
            return false;
        }

        /**
         * Can be called concurrently.
         * short_set.remove() will lead to throwing
         * ConcurrentModficationException.
         */
        @Override
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert _pos < _tail;
            if (ShortArraySet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            _found = false;
            // reset iterator
            if (_pos == _head) {
                _head++;
            } else {
                _tail--;
                if (_pos != _tail) {
                    // The last element moves into _pos and _pos steps back, so the following
                    // next() visits the moved element.
                    _data[_pos--] = _data[_tail];
                }
            }
            if (_head == _tail) {
                // set set becomes empty, reset array
                _head = _tail = _pos = 0;
            }
            modCount = ++ShortArraySet.this.modCount;
        }

        @Override
        public short value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert _pos < _tail;
            if (ShortArraySet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            return _data[_pos];
        }
    }
}
