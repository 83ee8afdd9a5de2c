/*
 * Stores a set of primitive short values in a hash table of per-bucket arrays, without boxing. A
 * key's bucket index comes from hash() masked by indexFor(); each bucket keeps its keys in the
 * first _len[bucket] slots of a short array that starts at four slots and doubles when full. add()
 * inserts after a duplicate check and calls resize() to double the table once size reaches
 * threshold. Bulk operations, foreach(), toArray() and InternalIterator all scan buckets from the
 * highest index down and each bucket from its last slot down. Every structural change bumps
 * modCount, which the iterator and the bulk add/remove methods compare against.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

public class ShortHashSet implements ShortSet {

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    /**
     * The constructor clamps larger requests to this, and resize() stops growing once the table
     * has this many buckets.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * When size + 1 reaches this value, add() doubles the table; it is (int) (capacity *
     * loadFactor).
     */
    protected int threshold;
    protected final float loadFactor;
    protected int size = 0;

    /**
     * Raised by every insert, removal, resize and clear; iterators snapshot it to detect outside
     * changes, and addAll/removeAll compare it to report whether anything changed.
     */
    protected volatile int modCount = 0;

    /**
     * Number of live keys per bucket; a bucket can keep a non-null array while its count is zero,
     * so readers test this count rather than the array.
     */
    protected int[] _len;
    /**
     * Indexed by bucket; each entry is null until the bucket's first insert, and only the first
     * _len[i] slots of a bucket are meaningful.
     */
    protected short[][] _value_table;

    public final int getModCount(){
        return modCount;
    }

    /**
     * Rejects negative capacities and non-positive or NaN load factors, clamps capacity to
     * MAXIMUM_CAPACITY, then rounds it up to a power of two so indexFor() can mask instead of
     * using a modulo.
     */
    public ShortHashSet(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        }
        if (initialCapacity > MAXIMUM_CAPACITY) {
            initialCapacity = MAXIMUM_CAPACITY;
        }
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }
        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        // Doubles from 1 until the request is covered, e.g. 10 gives 16 and 0 gives 1; the clamp
        // above keeps the shift from overflowing.
        for (; capacity < initialCapacity; capacity <<= 1) {
            ;
        }
        this.loadFactor = loadFactor;
        // For example, 16 buckets at 0.75 give a threshold of 12; a tiny table such as capacity 1
        // gives 0, so the first add() resizes.
        threshold = (int) (capacity * loadFactor);
        _len = new int[capacity];
        _value_table = new short[capacity][];
    }

    public ShortHashSet(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Sets the same state as this(16, 0.75): 16 buckets and threshold 12.
     */
    public ShortHashSet() {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _value_table = new short[DEFAULT_INITIAL_CAPACITY][];
    }

    public ShortHashSet(ShortSet set) {
        // Sizes the table so the copied keys fit under the threshold, e.g. 20 keys give 20 / 0.75
        // = 26.67, truncated to 26, plus 1 is 27, which rounds up to 32 buckets with threshold 24.
        this(Math.max((int) (set.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
        // Keys are placed directly with insertInitial/insert rather than add(), so there is no
        // duplicate check, no resize and no modCount change; this relies on the source being a
        // set.
        size = set.size();
        final int capacity = _value_table.length;
        set.foreach(new ShortWalker() {

            @Override
            public boolean walk(short i) {
                int indexFor = indexFor(hash(i), capacity);
                if (_value_table[indexFor] == null) {
                    insertInitial(indexFor, i);
                } else {
                    insert(indexFor, i);
                }
                return true;
            }
        });
    }

    /**
     * Mixes the key's bits with shifts, adds and xors so that the low bits used by indexFor()
     * depend on the whole key.
     */
    private static int hash(short key) {
        int h = key;
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        return h ^ (h >>> 16);
    }

    /**
     * Starts a bucket with a four-slot array holding the one key.
     */
    private final void insertInitial(int index, short key) {
        _value_table[index] = new short[4];
        _value_table[index][0] = key;
        _len[index] = 1;
    }

    /**
     * Appends the key at slot len; when the array is full it is copied into one twice as long,
     * e.g. a full 4-slot bucket becomes 8 slots holding 5 keys.
     */
    private final void insert(int indexFor, short key) {
        int len = _len[indexFor];
        if (len == _value_table[indexFor].length) {
            int newLen = len << 1;
            final short[] keys = _value_table[indexFor];
            short[] newKeys = new short[newLen];
            System.arraycopy(keys, 0, newKeys, 0, len);
            newKeys[len] = key;
            _value_table[indexFor] = newKeys;
            _len[indexFor]++;
            int parent = indexFor >>> 1;
            if (_value_table[parent] == null) {
                _value_table[parent] = keys;
            }
        } else {
            _value_table[indexFor][len] = key;
            _len[indexFor]++;
        }
    }

    /**
     * Rebuilds every bucket for the new capacity, reusing insertInitial/insert, then recomputes
     * threshold.
     */
    private final void resize(int newCapacity) {
        // At the largest table, growth stops and threshold becomes Integer.MAX_VALUE so add()
        // never asks again.
        if (_value_table.length == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        int[] oldLen = _len;
        _len = new int[newCapacity];

        short[][] oldValue_table = _value_table;
        _value_table = new short[newCapacity][];

        // Each live key is rehashed with the new mask; keys from one old bucket can split across
        // two new buckets.
        for (int i = oldValue_table.length - 1; i >= 0; i--) {
            if (oldLen[i] != 0) {
                for (int j = oldLen[i] - 1; j >= 0; j--) {
                    short k = oldValue_table[i][j];
                    int indexFor = indexFor(hash(k), newCapacity);
                    if (_value_table[indexFor] == null) {
                        insertInitial(indexFor, k);
                    } else {
                        insert(indexFor, k);
                    }
                }

                int parent = i >>> 1;
                if (_value_table[parent] == null) {
                    _value_table[parent] = oldValue_table[i];
                }
            }
        }

        threshold = (int) (newCapacity * loadFactor);
        modCount ++;
    }

    /**
     * Requires length to be a power of two: with 16 buckets the mask is 15, so only the low four
     * hash bits choose the bucket.
     */
    private static final int indexFor(int h, int length) {
        return h & (length - 1);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean contains(short value) {
        // Tests the count rather than null, because clear() and removals leave arrays in place
        // with zero live keys.
        final int indexFor = indexFor(hash(value), _value_table.length);
        if (_len[indexFor] == 0) {
            return false;
        }
        for (int i = _len[indexFor] - 1; i >= 0; i--) {
            if (_value_table[indexFor][i] == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public short[] toArray() {
        // The result has exactly size slots and is filled bucket by bucket, copying only each
        // bucket's live prefix; the order follows the table, not insertion.
        final short[] list = new short[size];
        int index = 0;
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                System.arraycopy(_value_table[i], 0, list, index, _len[i]);
                index += _len[i];
            }
        }
        return list;
    }

    @Override
    public boolean add(short i) {
        // The hash is kept because the bucket index must be recomputed against the larger table if
        // a resize happens.
        final int k = hash(i);
        int indexFor = indexFor(k, _value_table.length);

        // A null bucket has never held a key, so the value cannot already be present and the
        // duplicate scan is skipped.
        if (_value_table[indexFor] == null) {
            if (size + 1 >= threshold) {
                resize(_value_table.length << 1);
                indexFor = indexFor(k, _value_table.length);
                // After resizing, the key's new bucket may already hold keys, so it must be
                // appended rather than started fresh.
                if (_value_table[indexFor] != null) {
                    insert(indexFor, i);
                    modCount ++;
                    size++;
                    return true;
                }
            }
            insertInitial(indexFor, i);
            size++;
            modCount ++;
            return true;
        }

        // A duplicate returns false before any resize, so adding an existing key never grows the
        // table or changes modCount.
        final int len = _len[indexFor];
        for (int j = len - 1; j >= 0; j--) {
            if (_value_table[indexFor][j] == i) {
                return false;
            }
        }
        // Same growth rule as above; after the resize the new bucket may still be null, which
        // needs insertInitial().
        if (size + 1 >= threshold) {
            resize(_value_table.length << 1);
            indexFor = indexFor(k, _value_table.length);
            if (_value_table[indexFor] == null) {
                insertInitial(indexFor, i);
                modCount ++;
                size++;
                return true;
            }
        }
        insert(indexFor, i);
        size++;
        modCount ++;
        return true;
    }

    @Override
    public boolean remove(short i) {
        // Removal swaps the bucket's last live key into the freed slot, so order within a bucket
        // is not kept.
        final int indexFor = indexFor(hash(i), _value_table.length);
        if (_len[indexFor] == 0) {
            return false;
        }
        for (int j = _len[indexFor] - 1; j >= 0; j--) {
            if (_value_table[indexFor][j] == i) {
                _value_table[indexFor][j] = _value_table[indexFor][--_len[indexFor]];
                size--;
                modCount ++;
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean containsAll(ShortCollection collection) {
        // Stops at the first value this set lacks, because foreach() returns false as soon as the
        // walker does.
        return collection.foreach(new ShortWalker() {

            @Override
            public boolean walk(short i) {
                return contains(i);
            }
        });
    }

    @Override
    public boolean containsAll(short[] arr) {
        for (short i : arr) {
            if (!contains(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(ShortCollection collection) {
        // add() changes modCount only when it inserts, so a changed count means at least one value
        // was new.
        final int modCount = this.modCount;
        collection.foreach(new ShortWalker() {

            @Override
            public boolean walk(short i) {
                add(i);
                return true;
            }
        });
        return modCount != this.modCount;
    }

    @Override
    public boolean addAll(short[] arr) {
        final int modCount = this.modCount;
        for (short i : arr) {
            add(i);
        }
        return modCount != this.modCount;
    }

    @Override
    public boolean retainAll(ShortCollection collection) {
        // Walking j downward lets a removed slot be filled from the last live slot, whose key has
        // already been tested.
        boolean found = false;
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    if (!collection.contains(_value_table[i][j])) {
                        found = true;
                        _value_table[i][j] = _value_table[i][--_len[i]];
                        size --;
                    }
                }
            }
        }
        if (found) {
            modCount ++;
            return true;
        }
        return false;
    }
    @Override
    public boolean retainAll(short[] arr) {
        boolean found = false;
        // Sorts a copy so binary search can be used without reordering the caller's array.
        arr = arr.clone();
        Arrays.sort(arr);
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    int indexFor = Arrays.binarySearch(arr, _value_table[i][j]);
                    if (indexFor < 0) {
                        found = true;
                        _value_table[i][j] = _value_table[i][--_len[i]];
                        size --;
                    }
                }
            }
        }
        if (found) {
            modCount ++;
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(ShortCollection collection) {
        final int modCount = this.modCount;
        collection.foreach(new ShortWalker() {

            @Override
            public boolean walk(short i) {
                remove(i);
                return true;
            }
        });
        return modCount != this.modCount;
    }

    @Override
    public boolean removeAll(short[] arr) {
        final int modCount = this.modCount;
        for (short i : arr) {
            remove(i);
        }
        return modCount != this.modCount;
    }

    @Override
    public void clear() {
        // Only the counts are reset; bucket arrays are kept and reused by later inserts.
        for (int i = _len.length - 1; i >= 0; i--) {
            _len[i] = 0;
        }
        size = 0;
        modCount ++;
    }

    @Override
    public boolean foreach(ShortWalker w) {
        // Returns false as soon as the walker does, true after visiting every value or when the
        // set is empty.
        if (size == 0) {
            return true;
        }
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    if (!w.walk(_value_table[i][j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public ShortIterator iterator() {
        return new InternalIterator();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        foreach(new ShortWalker() {
            @Override
            public boolean walk(short i) {
                // Each value is followed by a space; an empty set gives an empty string.
                sb.append(i + " ");
                return true;
            }
        });
        return sb.toString();
    }

    /**
     * A cursor that walks buckets from the top index down and each bucket from its last slot down;
     * next() must return true before value() or remove() can be used.
     */
    protected class InternalIterator implements ShortIterator {

        protected int modCount = ShortHashSet.this.modCount;
        /**
         * Starts one past the last bucket with pos at -1 so the first next() moves to the highest
         * non-empty bucket.
         */
        protected int hashIndex = _value_table.length;
        protected int pos = -1;
        protected boolean _found;

        @Override
        public boolean next() {
            _found = false;
            if (ShortHashSet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            // Stays in the current bucket while lower slots remain, e.g. after slot 2 come slots 1
            // and 0.
            if (pos > 0) {
                pos --;
                _found = true;
                return true;
            }
            // Otherwise moves down to the next bucket with live keys and starts at its last slot.
            hashIndex --;
            while(hashIndex >= 0) {
                if (_len[hashIndex] != 0) {
                    pos = _len[hashIndex] - 1;
                    if (pos != -1) {
                        _found = true;
                        return true;
                    }
                }
                hashIndex --;
            }
            return false;
        }

        @Override
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert hashIndex >= 0;
            if (ShortHashSet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            _found = false;
            // Example: a bucket [a, b, c] visited at c then b; removing b moves c into slot 1 and
            // leaves [a, c], and the next call continues at slot 0 with a.
            int len = -- _len[hashIndex];
            if (len != pos) {
                // the element moved into pos has already been visited
                _value_table[hashIndex][pos] = _value_table[hashIndex][len];
            }
            size --;
            // Keeps the snapshot in step so this iterator's own removal does not trigger
            // ConcurrentModificationException.
            modCount = ++ShortHashSet.this.modCount;
        }

        @Override
        public short value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert hashIndex >= 0;
            // No modCount check is made here, only in next() and remove().
            return _value_table[hashIndex][pos];
        }
    }
}
