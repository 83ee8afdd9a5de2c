/*
 * Stores a growable list of primitive ints in one array whose live elements sit in the window from
 * _head up to but not including _tail, so removing from the front only advances _head and
 * inserting at index 0 can reuse that slack. Growth and compaction both go through ensureCapacity,
 * which either allocates a larger array or slides the window back to index 0, and each
 * list-relative index becomes an array index by adding _head. Bulk removals trim matching runs off
 * both ends cheaply before shifting interior elements down. Methods that change the list bump
 * modCount, which InternalIterator checks against its own copy, and the removal methods reset
 * _head and _tail to 0 when the list becomes empty.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Random;

/**
 * Methods keep 0 <= _head <= _tail <= _data.length; public indices are list-relative, while swap0
 * and binarySearch0 take raw array indices.
 */
public class IntArrayList implements IntList {
    /**
     * Only _data[_head] through _data[_tail - 1] hold list elements; slots before _head are slack
     * left by front removals.
     */
    protected int _data [];
    /**
     * Array index of element 0; rises on front removals and falls when insert reuses the front
     * slack.
     */
    protected int _head;
    /**
     * One past the last element's array index, so size() is _tail - _head and the list is empty
     * when they are equal.
     */
    protected int _tail;
    protected static final int DEFAULT_CAPACITY = 10;


    /**
     * Change counter that InternalIterator compares against its snapshot to detect modification
     * from outside it.
     */
    protected volatile int modCount;

    public final int getModCount() {
        return modCount;
    }

    public IntArrayList() {
        this( DEFAULT_CAPACITY );
    }
    /**
     * A capacity of 0 gives an empty array, which the first add grows to one slot since (0*3>>1)+1
     * is 1; a negative capacity makes the allocation throw NegativeArraySizeException.
     */
    public IntArrayList( int capacity ) {
        _data = new int[ capacity ];
    }
    /**
     * Sizes the array to collection.size() and writes each walked element at _tail, so the walk
     * must yield no more elements than size() reported.
     */
    public IntArrayList( final IntCollection collection ) {
        this( collection.size() );
        collection.foreach( new IntWalker() {
            public boolean walk( int ele ) {
                _data[ _tail++ ] = ele;
                return true;
            }
        } );
    }

    /**
     * capacity is the total element count needed, not an array length; on return at least capacity
     * - size() free slots follow _tail.
     */
    public void ensureCapacity( int capacity ) {
        if( capacity > _data.length ) {
            int size = size();
            // Grows by half plus one, e.g. length 10 becomes 16, unless the request is larger, in
            // which case the request is used exactly.
            int newSize = (_data.length*3>>1) + 1;
            if( newSize < capacity ) {
                newSize = capacity;
            }
            int data[] = new int[ newSize ];
            // Copying from _head drops the front slack, so the window starts at 0 in the new
            // array.
            System.arraycopy( _data, _head, data, 0, size );
            _data = data;
            _tail = size;
            _head = 0;
            modCount++;
        }
        else {
            int size = size();
            // The array may be big enough overall with the room sitting before _head: e.g. length
            // 10, _head 4, _tail 10, asking for 7 needs 1 slot after _tail while 0 remain, so the
            // window slides to 0..5.
            if( ( capacity - size ) > ( _data.length - _tail ) ) {
                // move elements to the head of the _data
                System.arraycopy( _data, _head, _data, 0, size );
                _tail = size;
                _head = 0;
                modCount++;
            }
        }
    }
    public int size() {
        return _tail - _head;
    }
    public boolean isEmpty() {
        return _head == _tail;
    }
    /**
     * toArray returns exactly size() elements, so the new backing array has no slack at either
     * end.
     */
    public void trimToSize() {
        int size = size();
        if( _data.length > size ) {
            _data = toArray();
            _tail = size;
            _head = 0;
            modCount++;
        }
    }
    /**
     * ensureCapacity may move the window, so _tail is read only after it returns.
     */
    public boolean add( int ele ) {
        ensureCapacity( size() + 1 );
        _data[ _tail++ ] = ele;
        modCount++;
        return true;
    }
    /**
     * foreach stops at the first element not found here, which makes the result false; each lookup
     * is a linear scan.
     */
    public boolean containsAll( IntCollection collection ) {
        return collection.foreach( new IntWalker() {
            public boolean walk( int ele ) {
                return contains( ele );
            }
        } );
    }
    public boolean containsAll( int[] collection ) {
        for( int i: collection ) {
            if( !contains(i) ) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns false only for an empty source; otherwise appends in walk order and returns true.
     */
    public boolean addAll( IntCollection collection ) {
        int size = collection.size();
        if( size == 0 ) {
            return false;
        }
        // Walking this list while appending to it would chase a _tail that grows each step, so the
        // elements are snapshotted into an array first.
        if( collection == this ) {
            return addAll( toArray() );
        }
        // Reserves exactly collection.size() slots, so the walk must not yield more than that.
        ensureCapacity( size() + size );
        collection.foreach( new IntWalker() {
            public boolean walk( int ele ) {
                _data[ _tail++ ] = ele;
                return true;
            }
        } );
        modCount++;
        return true;
    }
    /**
     * Returns true and bumps modCount even when the array is empty.
     */
    public boolean addAll( int[] collection ) {
        int size = collection.length;
        ensureCapacity( size() + size );
        System.arraycopy( collection, 0, _data, _tail, size );
        _tail += size;
        modCount++;
        return true;
    }
    /**
     * Keeps only elements the collection contains, in their original order, and returns whether
     * anything was dropped.
     */
    public boolean retainAll( IntCollection collection ) {
        int size = size();
        // Non-members at the front are dropped by advancing _head, with no copying.
        while( _head < _tail ) {
            // look for the first element(from _head) appear in the collection
            if( !collection.contains( _data[ _head ]  ) ) {
                _head++;
            }
            else {
                break;
            }
        }
        while( _head < _tail ) {
            // look for the first element( from _tail - 1 ) appear in the collection
            if( !collection.contains( _data[ _tail - 1 ]  ) ) {
                _tail--;
            }
            else {
                break;
            }
        }
        // remove the elements between _head and _tail-1 by shifting the following ones down: _tail-2, _tail-3 ... _head+1
        for( int i=_tail-2; i>_head; --i ) {
            if( !collection.contains( _data[ i ] ) ) {
                // --_tail runs first, so the copy length is the count of elements after i: e.g.
                // _head 0, _tail 5, removing i 2 sets _tail to 4 and copies positions 3..4 down to
                // 2..3.
                System.arraycopy( _data, i+1, _data, i, --_tail - i );
            }
        }
        // Compares with the size saved on entry, since both the trims and the shifts shrink
        // size().
        boolean result = size != size();
        if( result ) {
            modCount++;
            // An emptied list gets its window reset to 0 so later appends need no compaction.
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
        }
        return result;
    }
    /**
     * Same three-pass scheme as the collection overload, testing membership by binary search.
     */
    public boolean retainAll( int[] collection ) {
        int size = size();
        // Sorting a clone leaves the caller's array in its order while giving Arrays.binarySearch
        // the sorted input it needs.
        collection = collection.clone();
        Arrays.sort( collection );
        while( _head < _tail ) {
            // look for the first element(from _head) appear in the collection
            if( Arrays.binarySearch( collection, _data[ _head ]  ) < 0 ) {
                _head++;
            }
            else {
                break;
            }
        }
        while( _head < _tail ) {
            // look for the first element( from _tail - 1 ) appear in the collection
            if( Arrays.binarySearch( collection, _data[ _tail - 1 ]  ) < 0 ) {
                _tail--;
            }
            else {
                break;
            }
        }
        // remove the elements between _head and _tail-1 by shifting the following ones down: _tail-2, _tail-3 ... _head+1
        for( int i=_tail-2; i>_head; --i ) {
            if( Arrays.binarySearch( collection, _data[ i ]  ) < 0 ) {
                System.arraycopy( _data, i+1, _data, i, --_tail - i );
            }
        }
        boolean result = size != size();
        if( result ) {
            modCount++;
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
        }
        return result;
    }
    /**
     * Drops every element the collection contains, trimming matching runs at both ends before
     * shifting interior ones out.
     */
    public boolean removeAll( IntCollection collection ) {
        int size = size();
        while( _head < _tail ) {
            // look for the first element(from _head) not appear in the collection
            if( collection.contains( _data[ _head ]  ) ) {
                _head++;
            }
            else {
                break;
            }
        }
        while( _head < _tail ) {
            // look for the first element( from _tail - 1 ) not appear in the collection
            if( collection.contains( _data[ _tail - 1 ]  ) ) {
                _tail--;
            }
            else {
                break;
            }
        }
        // remove the elements between _head and _tail-1 by shifting the following ones down: _tail-2, _tail-3 ... _head+1
        for( int i=_tail-2; i>_head; --i ) {
            if( collection.contains( _data[ i ] ) ) {
                System.arraycopy( _data, i+1, _data, i, --_tail - i );
            }
        }
        boolean result = size != size();
        if( result ) {
            modCount++;
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
        }
        return result;
    }
    public boolean removeAll( int[] collection ) {
        int size = size();
        // Sorted clone for binary search, as in retainAll(int[]).
        collection = collection.clone();
        Arrays.sort( collection );
        while( _head < _tail ) {
            // look for the first element(from _head) not appear in the collection
            if( Arrays.binarySearch( collection, _data[ _head ]  ) >= 0 ) {
                _head++;
            }
            else {
                break;
            }
        }
        while( _head < _tail ) {
            // look for the first element( from _tail - 1 ) not appear in the collection
            if( Arrays.binarySearch( collection, _data[ _tail - 1 ]  ) >=0 ) {
                _tail--;
            }
            else {
                break;
            }
        }
        // remove the elements between _head and _tail-1 by shifting the following ones down: _tail-2, _tail-3 ... _head+1
        for( int i=_tail-2; i>_head; --i ) {
            if( Arrays.binarySearch(collection, _data[ i ]  ) >= 0 ) {
                System.arraycopy( _data, i+1, _data, i, --_tail - i );
            }
        }
        boolean result = size != size();
        if( result ) {
            modCount++;
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
        }
        return result;
    }
    /**
     * Removes every occurrence of element, not just the first as remove(int) does, and returns
     * whether any was removed.
     */
    public boolean removeAll( int element ) {
        int size = size();
        while( _head < _tail ) {
            // look for the first element(from _head) not equal to the given one
            if( _data[ _head ] == element ) {
                _head++;
            }
            else {
                break;
            }
        }
        while( _head < _tail ) {
            // look for the first element( from _tail - 1 ) not equal to the given one
            if( _data[ _tail - 1 ] == element ) {
                _tail--;
            }
            else {
                break;
            }
        }
        // remove the elements between _head and _tail-1 by shifting the following ones down: _tail-2, _tail-3 ... _head+1
        for( int i=_tail-2; i>_head; --i ) {
            if( _data[ i ] == element ) {
                System.arraycopy( _data, i+1, _data, i, --_tail - i );
            }
        }
        boolean result = size != size();
        if( result ) {
            modCount++;
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
        }
        return result;
    }
    /**
     * Appends count elements taken from elements starting at offset.
     */
    public void add( int[] elements, int offset, int count ) {
        ensureCapacity( size() + count );

        System.arraycopy( elements, offset, _data, _tail, count );
        _tail += count;

        modCount++;
    }
    /**
     * index may equal size(), which appends.
     */
    public void insert( int index, int ele ) {
        int size = size();
        if( index < 0 || index > size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else if( index == size ) {
            add( ele );
        }
        else if( index == 0 && _head > 0 ){
            _data[ --_head ] = ele;
            modCount++;
        }
        else {
            // Guarantees a free slot after _tail, possibly moving the window, so _head is read
            // afterwards; then everything from index onward shifts up one.
            ensureCapacity( size + 1 );
            System.arraycopy( _data, _head + index, _data, _head + index + 1, _tail - _head - index );
            _tail++;
            _data[ _head + index ] = ele;
            modCount++;
        }
    }
    public void insert( int index, int[] elements  ) {
        insert( index, elements, 0, elements.length );
    }
    public void insert( int index, int[] elements, int offset, int count ) {
        int size = size();
        if( index < 0 || index > size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else if( index == size ) {
            add( elements, offset, count );
        }
        else if( index == 0 && _head >= count ){
            System.arraycopy( elements, offset, _data, _head - count, count );
            _head -= count;
            modCount++;
        }
        else {
            ensureCapacity( size + count );
            // Shifting first opens a gap of count slots at index, which the next copy fills.
            System.arraycopy( _data, _head + index, _data, _head + index + count, _tail - _head - index );
            _tail += count;
            System.arraycopy( elements, offset, _data, _head + index, count );
            modCount++;
        }
    }


    /**
     * Index is list-relative; adding _head gives the array position.
     */
    public int get( int index ) {
        if( index >= size() ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else {
            return _data[ _head + index ];
        }
    }

    /**
     * Returns the previous value; modCount changes only when the value differs, so writing the
     * same value keeps iterators valid.
     */
    public int set( int index, int ele ) {
        if( index >= size() ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else {
            int old = _data[ _head + index ];
            if( old != ele ) {
                _data[ _head + index ] = ele;
                modCount++;
            }
            return old;
        }
    }

    /**
     * Only resets the window; old values stay in _data outside it.
     */
    public void clear() {
        _tail = 0;
        _head = 0;
        modCount++;
    }
    /**
     * Removes only the first occurrence, scanning from the front.
     */
    public boolean remove( int element ) {
        for( int i=_head; i<_tail; i++ ) {
            if( _data[ i ] == element ) {
                if ( i == _head ) {
                    _head++;
                }
                else if( i != --_tail ){
                    System.arraycopy( _data, i+1, _data, i, _tail - i );
                }
                if( _head == _tail ) {
                    _tail = 0;
                    _head = 0;
                }
                modCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the removed value; removing index 0 only advances _head and removing the last only
     * lowers _tail.
     */
    public int removeAt( int index ) {
        if( index < 0 || index >= size() ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else {
            int result = _data[ _head + index ] ;
            if ( index == 0 ) {
                _head++;
            }
            else if( index + _head != --_tail ){
                System.arraycopy( _data, _head + index + 1, _data, _head + index, _tail - _head - index );
            }
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
            modCount++;
            return result;
        }
    }
    /**
     * Removes len elements starting at index.
     */
    public void remove( int index, int len ) {
        int size = size();
        if( index < 0 || index >= size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else if( len > size ){
            throw new ArrayIndexOutOfBoundsException( index );
        }
        else if( len <= 0 ){
            throw new IllegalArgumentException( "length must be greator than 0" );
        }
        else {
            int end = index + len;
            // A run at the front moves _head and a run ending at size() lowers _tail; only a
            // middle run copies, e.g. size 6, index 2, len 2 copies positions 4..5 down to 2..3.
            if ( index == 0 ) {
                _head += len;
            }
            else if( end != size ){
                System.arraycopy( _data, _head + end, _data, _head + index, _tail - _head - end );
                _tail -= len;
            }
            else {
                _tail -= len;
            }
            if( _head == _tail ) {
                _tail = 0;
                _head = 0;
            }
            modCount++;
        }
    }

    public void reverse() {
        int i = _head;
        int j = _tail - 1;
        for (; i < j; i++, j--) {
            swap0( i, j );
        }
        modCount++;
    }
    /**
     * toIndex is exclusive and may equal size(); fromIndex equal to toIndex reverses nothing.
     */
    public void reverse( int fromIndex, int toIndex ) {
        int size = size();
        if( fromIndex < 0 || fromIndex >= size ) {
            throw new ArrayIndexOutOfBoundsException( fromIndex );
        }
        if( toIndex > size ) {
            throw new ArrayIndexOutOfBoundsException( toIndex );
        }
        if( fromIndex > toIndex ) {
            throw new IllegalArgumentException( "from cannot be greater than to" );
        }
        int i = fromIndex + _head;
        // toIndex is exclusive
        int j = toIndex + _head - 1;
        for (; i < j; i++, j--) {
            swap0( i, j );
        }
        modCount++;
    }
    /**
     * Fisher-Yates shuffle over the window: for i from size down to 2, position i - 1 swaps with a
     * random position in 0..i-1, possibly itself.
     */
    public void shuffle( Random random ) {
        int size = size();
        for (int i = size; i > 1; i--) {
            swap0( _head+i-1, _head+random.nextInt(i));
        }
        modCount++;
    }
    /**
     * Always a new array holding just the window.
     */
    public int[] toArray() {
        int size = size();
        int result[] = new int[ size ];
        System.arraycopy( _data, _head, result, 0, size );
        return result;
    }
    /**
     * This returns a copy of len elements starting at offset. The whole range must lie inside the
     * list, and len must be positive.
     */
    public int[] toArray( int offset, int len ) {
        // offset + len is checked against size, e.g. size 5, offset 3, len 3 throws with 6.
        int size = size();
        if( offset < 0 || offset >= size ) {
            throw new ArrayIndexOutOfBoundsException( offset );
        }
        if( len <= 0 ) {
            throw new IllegalArgumentException( "len must be greater than 0" );
        }
        if( offset + len > size ) {
            throw new ArrayIndexOutOfBoundsException( offset+len );
        }
        int result [] = new int[ len ];
        System.arraycopy( _data, _head + offset, result, 0, len );
        return result;
    }

    /**
     * Sorts only the window; slack outside it is untouched.
     */
    public void sort() {
        java.util.Arrays.sort( _data, _head, _tail );
        modCount++;
    }
    /**
     * toIndex is exclusive; an empty or reversed range throws instead of doing nothing.
     */
    public void sort( int fromIndex, int toIndex ) {
        int size = size();
        if( fromIndex < 0 || fromIndex >= size ) {
            throw new ArrayIndexOutOfBoundsException( fromIndex );
        }
        if( fromIndex >= toIndex ) {
            throw new IllegalArgumentException( "fromIndex must be smaller than toIndex" );
        }
        if( toIndex > size ) {
            throw new ArrayIndexOutOfBoundsException( toIndex );
        }
        java.util.Arrays.sort( _data, _head + fromIndex, _head + toIndex );
        modCount++;
    }

    public void fill( int value ) {
        for( int i=_head; i<_tail; i++ ) {
            _data[ i ] = value;
        }
        modCount++;
    }

    /**
     * toIndex is exclusive; list-relative bounds are shifted by _head before writing.
     */
    public void fill( int fromIndex, int toIndex, int value) {
        int size = size();
        if( fromIndex < 0 || fromIndex >= size ) {
            throw new ArrayIndexOutOfBoundsException( fromIndex );
        }
        if( fromIndex >= toIndex ) {
            throw new IllegalArgumentException( "fromIndex must be smaller than toIndex" );
        }
        if( toIndex > size ) {
            throw new ArrayIndexOutOfBoundsException( toIndex );
        }
        fromIndex += _head;
        toIndex += _head;
        for( int i = fromIndex; i < toIndex; i++ ) {
            _data[ i ] = value;
        }
        modCount++;
    }
    /**
     * Searches raw array indices in [fromIndex, toIndex), which must be sorted; returns the array
     * index of a match or -(insertion point + 1) with the insertion point also an array index.
     */
    private final int binarySearch0( int fromIndex, int toIndex, int key ) {
        int low = fromIndex;
        int high = toIndex - 1;
        while (low <= high) {
            // The unsigned shift halves low + high correctly even when the int sum overflows.
            int mid = (low + high) >>> 1;
            int midVal = _data[mid];
            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Converts to list terms: a hit subtracts _head, a miss adds it because -(low + 1) + _head
     * equals -((low - _head) + 1); e.g. _head 3 and array insertion point 5 give -6 raw and -3
     * here, list insertion point 2.
     */
    public int binarySearch( int key ) {
        int result = binarySearch0( _head, _tail, key );
        if( result >= 0 ) {
            return result - _head;
        }
        return result + _head;
    }
    /**
     * Range rules match sort(int, int); the result uses the same list-relative encoding as
     * binarySearch(int).
     */
    public int binarySearch( int key, int fromIndex, int toIndex ) {
        int size = size();
        if( fromIndex < 0 || fromIndex >= size ) {
            throw new ArrayIndexOutOfBoundsException( fromIndex );
        }
        if( fromIndex >= toIndex ) {
            throw new IllegalArgumentException( "fromIndex must be smaller than toIndex" );
        }
        if( toIndex > size ) {
            throw new ArrayIndexOutOfBoundsException( toIndex );
        }
        int result = binarySearch0( _head + fromIndex, _head + toIndex, key );
        if( result >= 0 ) {
            return result - _head;
        }
        return result + _head;
    }
    /**
     * Returns the list index of the first match, or -1.
     */
    public int indexOf( int ele ) {
        for( int i=_head; i<_tail; i++ ) {
            if( _data[ i ] == ele ) {
                return ( i - _head );
            }
        }
        return -1;
    }
    /**
     * Searches forward starting at list index from.
     */
    public int indexOf( int from, int ele ) {
        if( from >= size() ) {
            throw new ArrayIndexOutOfBoundsException( from );
        }
        for( int i=_head+from; i<_tail; i++ ) {
            if( _data[ i ] == ele ) {
                return ( i - _head );
            }
        }
        return -1;
    }
    public int lastIndexOf( int ele ) {
        for( int i=_tail - 1; i>=_head; i-- ) {
            if( _data[ i ] == ele ) {
                return ( i - _head );
            }
        }
        return -1;
    }
    /**
     * Scans backward from the last element and stops at from, so it finds the last occurrence at
     * or after from.
     */
    public int lastIndexOf( int from, int ele ) {
        if( from >= size() ) {
            throw new ArrayIndexOutOfBoundsException( from );
        }
        from += _head;
        for( int i=_tail-1; i>=from; i-- ) {
            if( _data[ i ] == ele ) {
                return ( i - _head );
            }
        }
        return -1;
    }

    public boolean contains( int ele ) {
        for( int i=_head; i<_tail; i++ ) {
            if( _data[ i ] == ele ) {
                return true;
            }
        }
        return false;
    }
    /**
     * Linear scan; an empty list has no maximum and throws.
     */
    public int max() {
        if( size() == 0 ) {
            throw new IllegalStateException( "cannot find maximum of an empty list" );
        }
        int result = _data[ _head ];
        for( int i=_head+1; i<_tail; i++ ) {
            if( _data[ i ] > result ) {
                result = _data[ i ];
            }
        }
        return result;
    }
    public int min() {
        if( size() == 0 ) {
            throw new IllegalStateException( "cannot find minimum of an empty list" );
        }
        int result = _data[ _head ];
        for( int i=_head+1; i<_tail; i++ ) {
            if( _data[ i ] < result ) {
                result = _data[ i ];
            }
        }
        return result;
    }

    /**
     * Moves each element from index p to (p + distance) mod size, so rotate(1) turns [a, b, c]
     * into [c, a, b] and rotate(-1) into [b, c, a].
     */
    public void rotate( int distance ) {
        int size = size();
        if (size == 0) {
            return;
        }

        // Java's % keeps the dividend's sign, so a negative remainder is lifted into 0..size-1:
        // size 5, distance -7 gives -2, then 3.
        int y = distance % size;
        if( y < 0 ) {
            y += size;
        }
        if( y == 0 ) {
            return;
        }

        // i counts moved elements, j is the start of the current cycle
        int j;
        // Follows cycles of p -> p + y, carrying each displaced value forward; with size 6 and y 2
        // the cycles are 0,2,4 and 1,3,5, and i reaching size means every element moved once.
        for( int i = j = 0; i != size; j++ ) {
            int o = _data[ _head + j ];
            int k = j;
            do {
                k += y;
                if (k >= size) {
                    k -= size;
                }
                int t = _data[ _head + k ];
                _data[ _head + k ] = o;
                o = t;
                i++;
            } while(k != j);
        }
        modCount++;
    }
    /**
     * Raw array indices, no bounds checks and no modCount change; callers add _head and bump the
     * count.
     */
    protected void swap0( int i, int j ) {
        int obj = _data[ i ];
        _data[ i ] = _data[ j ];
        _data[ j ] = obj;
    }
    /**
     * i and j are list indices, checked against size() before adding _head.
     */
    public void swap( int i, int j ) {
        int size = size();
        if ( i >= size ) {
            throw new ArrayIndexOutOfBoundsException( i );
        }
        if ( j >= size ) {
            throw new ArrayIndexOutOfBoundsException( j );
        }
        swap0( _head + i, _head + j );
        modCount++;
    }
    /**
     * Returns false as soon as the walker returns false, otherwise true, including for an empty
     * list.
     */
    public boolean foreach( IntWalker walker ) {
        for( int i=_head; i<_tail; i++ ) {
            if( !walker.walk( _data[ i ] ) ) {
                return false;
            }
        }
        return true;
    }
    /**
     * Cursor whose _pos is a raw array index; next() must return true before value() or remove(),
     * and after remove() another next() is needed.
     */
    protected class InternalIterator implements IntIterator {
        protected boolean _found = false;
        /**
         * Starts one before _head so the first next() lands on element 0.
         */
        protected int _pos = _head - 1;
        /**
         * Shadows the list's field; a mismatch means the list changed other than through this
         * iterator's remove().
         */
        protected int modCount = IntArrayList.this.modCount;
        public boolean next() {
            // Clearing _found first means a false or throwing next() leaves value() and remove()
            // unusable.
            _found = false;
            if( IntArrayList.this.modCount != modCount ) {
                throw new ConcurrentModificationException();
            }
            if( _pos < ( _tail - 1 ) ) {
                _pos++;
                _found = true;
                return true;
            }
            else {
                return false;
            }
        }
        public void remove() {
            if( !_found ) {
                throw new IllegalStateException();
            }
            assert _pos < IntArrayList.this._tail;
            if( IntArrayList.this.modCount != modCount ) {
                throw new ConcurrentModificationException();
            }
            _found = false;
            // Removing at _head leaves _pos one before the new head, so next() continues with the
            // right element.
            if ( _pos == _head ) {
                _head++;
            }
            else if( _pos != --_tail ){
                System.arraycopy( _data, _pos + 1, _data, _pos, _tail - _pos );
                _pos--;
            }
            // With _pos and _tail both 0, the following next() returns false.
            if( _head == _tail ) {
                _head = 0;
                _tail = 0;
                _pos = 0;
            }
            // Bumps the list's count and adopts it, keeping this iterator valid while any other
            // open iterator sees a mismatch.
            modCount = ++IntArrayList.this.modCount;
        }
        public int value() {
            if( !_found ) {
                throw new IllegalStateException();
            }
            assert _pos < IntArrayList.this._tail;
            if( IntArrayList.this.modCount != modCount ) {
                throw new ConcurrentModificationException();
            }
            return _data[ _pos ];
        }
    }
    public IntIterator iterator() {
        return new InternalIterator();
    }
    /**
     * Each element is followed by a newline; an empty list gives an empty string.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        for( int i=0; i<size(); i++ ) {
            result.append( get( i ) ).append( "\n" );
        }
        return result.toString();
    }
}
