/*
 * A growable list of primitive bytes keeps its elements in the slice _data[_head, _tail) of a
 * backing array, so public indices are offsets from _head. Removing from the front advances _head
 * instead of shifting, and inserting at index 0 can reuse the free slots before _head.
 * ensureCapacity either grows the array or compacts the live bytes back to index 0 when room after
 * _tail runs short. Changes to content or layout bump modCount, which InternalIterator snapshots
 * so it can detect changes made outside it. Removal paths that leave the list empty reset both
 * bounds to 0.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Random;

public class ByteArrayList implements ByteList
{
    /**
     * Live bytes occupy _data[_head, _tail), so size() is _tail - _head and slots before _head or
     * from _tail on hold no elements.
     */
    protected byte[] _data;
    protected int _head, _tail;
    protected static final int DEFAULT_CAPACITY = 10;
    /**
     * InternalIterator compares its own snapshot of this counter on each access and throws
     * ConcurrentModificationException on a mismatch.
     */
    protected volatile int modCount = 0;
    public final int getModCount()
    {
        return modCount;
    }

    public ByteArrayList()
    {
        this(DEFAULT_CAPACITY);
    }

    public ByteArrayList(int initial_size)
    {
        _data = new byte[initial_size];
    }

    /**
     * The array is sized to exactly other.size() and each walked value is written at _tail, so
     * this relies on foreach visiting no more values than size() reports.
     */
    public ByteArrayList(ByteCollection other)
    {
        this(other.size());
        
        other.foreach(new ByteWalker()
        {
            public boolean walk(byte value)
            {
                ByteArrayList.this._data[_tail++] = value;
                return true;
            }
        });
    }

    /**
     * When the array is too small it grows to 1.5 times plus one, or to min_capacity if that is
     * larger; for example length 10 gives (30 >> 1) + 1 = 16, but a request for 20 gives 20.
     * Otherwise, if the free room after _tail is less than the bytes still needed, the live slice
     * is moved down to index 0; with length 10, head 6, tail 9, a request for 5 needs 2 more slots
     * but only 1 is free, so the slice is compacted.
     */
    public void ensureCapacity(int min_capacity)
    {
        if (min_capacity > _data.length) {
            int sz = size();
            int new_capacity = (_data.length * 3 >> 1) + 1;
            if (new_capacity < min_capacity)
                new_capacity = min_capacity;
            byte[] new_data = new byte[new_capacity];
            System.arraycopy(_data, _head, new_data, 0, sz);
            _data = new_data;
            _head = 0;
            _tail = sz;
            ++modCount;
        }
        else {
            int sz = size();
            if (min_capacity - sz > _data.length - _tail) {
                // System.arraycopy copies overlapping ranges as if through a temporary buffer, so
                // sliding the slice down within the same array keeps its order.
                System.arraycopy(_data, _head, _data, 0, sz);
                _head = 0;
                _tail = sz;
                ++modCount;
            }
        }
    }

    public int size()
    {
        return _tail - _head;
    }

    public boolean isEmpty()
    {
        return _head == _tail;
    }

    /**
     * toArray copies exactly the live slice, so the new array has no slack before or after it.
     */
    public void trimToSize()
    {
        int sz = size();
        if (_data.length > sz) {
            _data = toArray();
            _head = 0;
            _tail = sz;
            ++modCount;
        }
    }

    public boolean add(byte value)
    {
        // Room is needed after _tail specifically; ensureCapacity compacts or grows so
        // _data[_tail] is writable.
        ensureCapacity(size() + 1);
        _data[_tail++] = value;
        ++modCount;
        return true;
    }

    public boolean containsAll(ByteCollection c)
    {
        return c.foreach(new ByteWalker()
        {
            public boolean walk(byte value)
            {
                return ByteArrayList.this.contains(value);
            }
        });
    }

    public boolean containsAll(byte[] c)
    {
        for (byte v : c) {
            if (!contains(v))
                return false;
        }
        return true;
    }

    public boolean addAll(final ByteCollection c)
    {
        final int sz = c.size();
        if (sz == 0)
            return false;
        // foreach checks i < _tail on every step, so walking this list while appending to it would
        // keep chasing the moving tail; a snapshot array avoids that.
        if (c == this)
            return addAll(toArray());
        // Room for all sz bytes is reserved once, so the walker can write straight into _data
        // without further checks.
        ensureCapacity(size() + sz);
        c.foreach(new ByteWalker()
        {
            public boolean walk(byte value)
            {
                ByteArrayList.this._data[_tail++] = value;
                return true;
            }
        });
        ++modCount;
        return true;
    }

    /**
     * This overload returns true even when c is empty, and it still bumps modCount.
     */
    public boolean addAll(byte[] c)
    {
        final int sz = c.length;
        ensureCapacity(size() + sz);
        System.arraycopy(c, 0, _data, _tail, sz);
        _tail += sz;
        ++modCount;
        return true;
    }

    /**
     * Kept bytes at either end are found by moving the bounds, then the interior is scanned right
     * to left so that shifting the suffix left never moves an unvisited byte. For [1,2,3,2,1]
     * keeping {1,3}: both ends stay, i=3 drops a 2 giving [1,2,3,1], i=2 keeps 3, i=1 drops the
     * other 2 giving [1,3,1].
     */
    public boolean retainAll(ByteCollection c)
    {
        int sz = size();
        while (_head < _tail && !c.contains(_data[_head]))
            ++_head;
        while (_head < _tail && !c.contains(_data[_tail - 1]))
            --_tail;
        // The interior loop starts at _tail - 2 and stops above _head because both end bytes are
        // already known to stay; --_tail - i is the count of bytes after i once the tail has
        // shrunk by one.
        for (int i = _tail - 2; i > _head; --i) {
            if (!c.contains(_data[i]))
                System.arraycopy(_data, i + 1, _data, i, --_tail - i);
        }
        // A change is detected by comparing sizes, and an emptied list has its bounds reset to 0
        // so later appends start at the array's front.
        if (sz != size()) {
            ++modCount;
            if (_head == _tail) {
                _tail = 0;
                _head = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Membership is tested with Arrays.binarySearch on a sorted copy of c.
     */
    public boolean retainAll(byte[] c)
    {
        int sz = size();
        // Arrays.sort reorders in place, so sorting a clone leaves the caller's array untouched.
        c = c.clone();
        Arrays.sort(c);
        while (_head < _tail && Arrays.binarySearch(c, _data[_head]) < 0)
            ++_head;
        while (_head < _tail && Arrays.binarySearch(c, _data[_tail - 1]) < 0)
            --_tail;
        for (int i = _tail - 2; i > _head; --i) {
            if (Arrays.binarySearch(c, _data[i]) < 0)
                System.arraycopy(_data, i + 1, _data, i, --_tail - i);
        }
        if (sz != size()) {
            ++modCount;
            if (_head == _tail) {
                _tail = 0;
                _head = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Same two-ends-then-interior scheme as retainAll, with the test inverted so bytes contained
     * in c are dropped.
     */
    public boolean removeAll(ByteCollection c)
    {
        int sz = size();
        while (_head < _tail && c.contains(_data[_head]))
            ++_head;
        while (_head < _tail && c.contains(_data[_tail - 1]))
            --_tail;
        for (int i = _tail - 2; i > _head; --i) {
            if (c.contains(_data[i]))
                System.arraycopy(_data, i + 1, _data, i, --_tail - i);
        }
        if (sz != size()) {
            ++modCount;
            if (_head == _tail) {
                _tail = 0;
                _head = 0;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Membership is tested with Arrays.binarySearch on a sorted copy of c.
     */
    public boolean removeAll(byte[] c)
    {
        int sz = size();
        c = c.clone();
        Arrays.sort(c);
        while (_head < _tail && Arrays.binarySearch(c, _data[_head]) >= 0)
            ++_head;
        while (_head < _tail && Arrays.binarySearch(c, _data[_tail - 1]) >= 0)
            --_tail;
        for (int i = _tail - 2; i > _head; --i) {
            if (Arrays.binarySearch(c, _data[i]) >= 0)
                System.arraycopy(_data, i + 1, _data, i, --_tail - i);
        }
        if (sz != size()) {
            ++modCount;
            if (_head == _tail) {
                _tail = 0;
                _head = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Drops every byte equal to value using the same bound-trimming and right-to-left shifting as
     * the bulk removals.
     */
    public boolean removeAll(byte value)
    {
        final int sz = size();
        while (_head < _tail && _data[_head] == value)
            ++_head;
        while (_head < _tail && _data[_tail - 1] == value)
            --_tail;
        for (int i = _tail - 2; i > _head; --i) {
            if (_data[i] == value)
                System.arraycopy(_data, i + 1, _data, i, --_tail - i);
        }
        if (sz != size()) {
            ++modCount;
            if (_head == _tail) {
                _tail = 0;
                _head = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Appends len bytes from array starting at offset, reserving room after _tail first.
     */
    public void add(byte[] array, int offset, int len)
    {
        ensureCapacity(size() + len);
        System.arraycopy(array, offset, _data, _tail, len);
        _tail += len;
        ++modCount;
    }

    /**
     * Inserting at the end delegates to add; inserting at index 0 with a free slot before _head
     * just steps _head back; otherwise the suffix shifts right by one. _head is read after
     * ensureCapacity because compaction may have reset it to 0.
     */
    public void insert(int index, byte val)
    {
        int sz = size();
        if (index < 0 || index > sz)
            throw new ArrayIndexOutOfBoundsException(index);
        if (index == sz)
            add(val);
        else if (index == 0 && _head > 0) {
            _data[--_head] = val;
            ++modCount;
        }
        else {
            ensureCapacity(sz + 1);
            System.arraycopy(_data, _head + index, _data, _head + index + 1, _tail - _head - index);
            ++_tail;
            _data[_head + index] = val;
            ++modCount;
        }
    }

    public void insert(int index, byte[] array)
    {
        insert(index, array, 0, array.length);
    }

    /**
     * The front shortcut applies only when at least len free slots precede _head; otherwise the
     * suffix from index shifts right by len and the new bytes fill the gap.
     */
    public void insert(int index, byte[] array, int offset, int len)
    {
        int sz = size();
        if (index < 0 || index > sz)
            throw new ArrayIndexOutOfBoundsException(index);
        if (index == sz)
            add(array, offset, len);
        else if (index == 0 && _head >= len) {
            System.arraycopy(array, offset, _data, _head - len, len);
            _head -= len;
            ++modCount;
        }
        else {
            ensureCapacity(sz + len);
            System.arraycopy(_data, _head + index, _data, _head + index + len, _tail - _head - index);
            _tail += len;
            System.arraycopy(array, offset, _data, _head + index, len);
            ++modCount;
        }
    }

    /**
     * index is relative to _head; the check only compares it against size().
     */
    public byte get(int index)
    {
        if (index >= size())
            throw new ArrayIndexOutOfBoundsException(index);
        return _data[_head + index];
    }

    /**
     * modCount changes only when the stored byte differs, so writing the same value leaves open
     * iterators valid.
     */
    public byte set(int index, byte val)
    {
        if (index >= size())
            throw new ArrayIndexOutOfBoundsException(index);
        byte old_val = _data[_head + index];
        if (old_val != val) {
            _data[_head + index] = val;
            ++modCount;
        }
        return old_val;
    }

    public void clear()
    {
        _tail = _head = 0;
        ++modCount;
    }

    /**
     * Removes the first occurrence: at the head it advances _head, otherwise --_tail shrinks the
     * slice and bytes after i shift left unless i was the last one.
     */
    public boolean remove(byte val)
    {
        for(int i = _head; i < _tail; ++i) {
            if (_data[i] == val) {
                if (i == _head)
                    ++_head;
                else if (i != --_tail)
                    System.arraycopy(_data, i + 1, _data, i, _tail - i);
                if (_head == _tail)
                    _head = _tail = 0;
                ++modCount;
                return true;
            }
        }
        return false;
    }

    /**
     * Same three cases as remove(byte): drop at head by moving _head, drop the last byte by moving
     * _tail, or shift the suffix left.
     */
    public byte removeAt(int index)
    {
        if (index < 0 || index >= size())
            throw new ArrayIndexOutOfBoundsException(index);
        byte old_val = _data[_head + index];
        if (index == 0)
            ++_head;
        else if (index + _head != --_tail)
            System.arraycopy(_data, _head + index + 1, _data, _head + index, _tail - _head - index);
        if (_head == _tail)
            _tail = _head = 0;
        ++modCount;
        return old_val;
    }

    /**
     * A run starting at 0 is dropped by moving _head, one ending at size() by moving _tail, and a
     * middle run by shifting the bytes after it left by len.
     */
    public void remove(int from, int len)
    {
        int sz = size();
        if (from < 0 || from >= sz || len > sz)
            throw new ArrayIndexOutOfBoundsException(from);
        if (len <= 0)
            throw new IllegalArgumentException("length must be greator than 0");
        int to = from + len;
        if (from == 0) 
            _head += len;
        else if (to != sz) {
            System.arraycopy(_data, _head + to, _data, _head + from, _tail - _head - to);
            _tail -= len;
        }
        else
            _tail -= len;
        if (_head == _tail)
            _tail = _head = 0;
        ++modCount;
    }

    public void reverse()
    {
        // Swaps mirrored pairs from both ends until the indices meet, so the middle byte of an
        // odd-length list stays put.
        for (int i = _head, j = _tail - 1; i < j; ++i, --j)
            swap0(i, j);
        ++modCount;
    }

    /**
     * to is exclusive; both bounds are turned into absolute array indices before swapping.
     */
    public void reverse(int from, int to)
    {
        int sz = size();
        if (from < 0 || from >= sz)
            throw new ArrayIndexOutOfBoundsException(from);
        if (to > sz)
            throw new ArrayIndexOutOfBoundsException(to);
        if (from > to)
            throw new IllegalArgumentException("from cannot be greater than to");
        from += _head;
        to += _head;
        for (int i = from, j = to - 1; i < j; ++i, --j)
            swap0(i, j);
        ++modCount;
    }
    
    /**
     * Fisher-Yates shuffle: for each i from size() down to 2, the byte at relative position i - 1
     * is swapped with one chosen uniformly from positions 0 to i - 1.
     */
    public void shuffle(Random rnd)
    {
        for(int i = size(); i > 1; --i)
            this.swap0(_head + i - 1, _head + rnd.nextInt(i));
        ++modCount;
    }

    public byte[] toArray()
    {
        int sz = size();
        byte[] a = new byte[sz];
        System.arraycopy(_data, _head, a, 0, sz);
        return a;
    }

    /**
     * Copies len bytes starting at relative index start; len must be positive and the range must
     * end within size().
     */
    public byte[] toArray(int start, int len)
    {
        int sz = size();
        if (start < 0 || start >= sz)
            throw new ArrayIndexOutOfBoundsException(start);
        if (len <= 0)
            throw new IllegalArgumentException("len must be greater than 0");
        if (start + len > sz)
            throw new ArrayIndexOutOfBoundsException(start + len);
        byte[] a = new byte[len];
        System.arraycopy(_data, _head + start, a, 0, len);
        return a;
    }

    public void sort()
    {
        Arrays.sort(_data, _head, _tail);
        ++modCount;
    }

    /**
     * to is exclusive and must exceed from, so the sorted range holds at least one byte.
     */
    public void sort(int from, int to)
    {
        int sz = size();
        if (from < 0 || from >= sz)
            throw new ArrayIndexOutOfBoundsException(from);
        if (from >= to)
            throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
        if (to > sz)
            throw new ArrayIndexOutOfBoundsException(to);
        Arrays.sort(_data, _head + from, _head + to);
        ++modCount;
    }

    public void fill(byte val)
    {
        for(int j = _head; j < _tail; ++j)
            _data[j] = val;
        ++modCount;
    }

    public void fill(int from, int to, byte val)
    {
        int sz = size();
        if (from < 0 || from >= sz)
            throw new ArrayIndexOutOfBoundsException(from);
        if (from >= to)
            throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
        if (to > sz)
            throw new ArrayIndexOutOfBoundsException(to);
        from += _head;
        to += _head;
        for (int j = from; j < to; ++j)
            _data[j] = val;
        ++modCount;
    }

    /**
     * Works on absolute array indices and returns the absolute match index, or -(insertion point +
     * 1) with an absolute insertion point; >>> keeps the midpoint correct even if low + high
     * overflows.
     */
    private final int binarySearch0(int from, int to, byte key)
    {
        int low = from;
        int high = to - 1;

        while (low <= high) {
            int mid = ((low + high) >>> 1);
            byte midVal = _data[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);
    }

    /**
     * A hit is made relative by subtracting _head. A miss encodes -(abs + 1), and the relative
     * encoding -(abs - _head + 1) equals i + _head; with _head 4 and absolute insertion point 6, i
     * is -7 and the result is -3, meaning relative insertion point 2.
     */
    public int binarySearch(byte val)
    {
        int i = binarySearch0(_head, _tail, val); 
        if (i >= 0)
            return i - _head;
        return i + _head;
    }

    public int binarySearch(byte val, int from, int to)
    {
        int sz = size();
        if (from < 0 || from >= sz)
            throw new ArrayIndexOutOfBoundsException(from);
        if (from >= to)
            throw new IllegalArgumentException("fromIndex must be smaller than toIndex");
        if (to > sz)
            throw new ArrayIndexOutOfBoundsException(to);
        int i = binarySearch0(_head + from, _head + to, val);
        if (i >= 0)
            return i - _head;
        return i + _head;
    }

    public int indexOf(byte val)
    {
        for (int i = _head, j = 0; i < _tail; ++i, ++j) {
            if (_data[i] == val)
                return j;
        }
        return -1;
    }

    public int indexOf(int start, byte val)
    {
        if (start >= size())
            throw new ArrayIndexOutOfBoundsException(start);
        for (int i = _head + start; i < _tail; ++i) {
            if (_data[i] == val)
                return i - _head;
        }
        return -1;
    }

    public int lastIndexOf(byte val)
    {
        for (int i = _tail - 1; i >= _head; --i) {
            if (_data[i] == val)
                return i - _head;
        }
        return -1;
    }

    /**
     * Scans backward from the end and stops at start, so it returns the last match at or after
     * start.
     */
    public int lastIndexOf(int start, byte val)
    {
        if (start >= size())
            throw new ArrayIndexOutOfBoundsException(start);
        start += _head;
        for (int i = _tail - 1; i >= start; --i) {
            if (_data[i] == val)
                return i - _head;
        }
        return -1;
    }

    public boolean contains(byte val)
    {
        for (int i = _head; i < _tail; ++i) {
            if (_data[i] == val)
                return true;
        }
        return false;
    }

    /**
     * Bytes compare as signed values, so a byte of -128 is smaller than 0.
     */
    public byte max()
    {
        if (size() == 0)
            throw new IllegalStateException("cannot find maximum of an empty list");
        byte val = _data[_head];
        for (int i = _head + 1; i < _tail; ++i) {
            if (_data[i] > val)
                val = _data[i];
        }
        return val;
    }

    public byte min()
    {
        if (size() == 0)
            throw new IllegalStateException("cannot find minimum of an empty list");
        byte val = _data[_head];
        for (int i = _head + 1; i < _tail; ++i) {
            if (_data[i] < val)
                val = _data[i];
        }
        return val;
    }

    /**
     * Rotates right by n, moving the byte at relative position k to (k + n) mod size. Negative n
     * is normalized, so n = -1 with size 5 becomes 4.
     */
    public void rotate(int n)
    {
        int sz = size();
        if (sz == 0)
            return;
        n = n % sz;
        if (n < 0)
            n += sz;
        if (n == 0)
            return;

        // Positions split into gcd(size, n) cycles of i, i + n, i + 2n, and so on mod size, whose
        // first members are 0, 1, 2 and so on; with size 6 and n 2 the cycles are {0,2,4} and
        // {1,3,5}, and cnt reaches 6 after two passes.
        int i = 0;

        // number of elements moved so far
        int cnt = 0;

        // each pass moves one cycle of positions i, i + n, i + 2n, ...
        while (cnt != sz) {
            byte carry = _data[_head + i];
            int j = i;
            do {
                // where to move
                j += n;
                if (j >= sz)
                    j -= sz;

                byte tmp = _data[_head + j];
                _data[_head + j] = carry;
                carry = tmp;
                ++cnt;
            } while (j != i);
            ++i;
        }
        ++modCount;
    }

    /**
     * Takes absolute array indices and checks nothing; public callers add _head and validate
     * first.
     */
    protected void swap0(int i, int j)
    {
        byte tmp = _data[i];
        _data[i] = _data[j];
        _data[j] = tmp;
    }

    public void swap(int i, int j)
    {
        int sz = size();
        if (i >= sz)
            throw new ArrayIndexOutOfBoundsException(i);
        if (j >= sz)
            throw new ArrayIndexOutOfBoundsException(j);
        swap0(_head + i, _head + j);
        ++modCount;
    }

    /**
     * Stops at the first walker that returns false.
     */
    public boolean foreach(ByteWalker trav)
    {
        for (int i = _head; i < _tail; ++i) {
            if (!trav.walk(_data[i])) {
                return false;
            }
        }
        return true;
    }

    public ByteIterator iterator()
    {
        return new InternalIterator();
    }

    /**
     * Each byte is written as a signed decimal number followed by a newline; an empty list gives
     * an empty string.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size(); ++i)
            sb.append(get(i)).append("\n");
        return sb.toString();
    }

    /**
     * Cursor protocol: next() advances and reports whether a byte is there, and value() or
     * remove() are valid only after a successful next(). _pos is an absolute index starting just
     * before _head, and the inner modCount shadows the list's field as a snapshot.
     */
    protected class InternalIterator implements ByteIterator
    {
        protected boolean _found;
        protected int _pos;
        protected int modCount;

        protected InternalIterator()
        {
            _pos = _head - 1;
            modCount = ByteArrayList.this.modCount;
        }

        public boolean next()
        {
            // Clearing _found first means a failed next() also blocks value() and remove().
            _found = false;
            if (ByteArrayList.this.modCount != modCount)
                throw new ConcurrentModificationException();
            if (_pos + 1 < _tail) {
                ++_pos;
                _found = true;
                return true;
            }
            return false;
        }

        /**
         * At the head, advancing _head leaves _pos just before the new first byte; in the middle,
         * bytes shift left and _pos steps back so next() visits the byte that moved into its slot;
         * at the tail only _tail shrinks, ending iteration. On emptying, _pos 0 makes the next
         * call to next() return false.
         */
        public void remove()
        {
            if (!_found)
                throw new IllegalStateException();
            assert _pos < _tail;

            if (ByteArrayList.this.modCount != modCount)
                throw new ConcurrentModificationException();
            _found = false;
            if (_pos == _head)
                ++_head;
            else if (_pos != --_tail) {
                System.arraycopy(_data, _pos + 1, _data, _pos, _tail - _pos);
                --_pos;
            }
            if (_head == _tail)
                _tail = _head = _pos = 0;
            // The snapshot is resynchronized so this iterator keeps working after its own removal
            // while other open iterators fail.
            modCount = ++ByteArrayList.this.modCount;
        }

        public byte value()
        {
            if (!_found)
                throw new IllegalStateException();
            assert _pos < _tail;

            if (ByteArrayList.this.modCount != modCount)
                throw new ConcurrentModificationException();
            return _data[_pos];
        }
    }
}
