/*
 * Maps primitive long keys to int values using parallel per-slot arrays: _key_table[s][k] and
 * _value_table[s][k] form one entry, and _len[s] counts the live entries in slot s. A key's slot
 * comes from mixing its low 32 bits in hash and masking the result with indexFor, and get, put,
 * remove and containsKey scan only that slot. put doubles the table through resize once size + 1
 * reaches threshold. Structural changes, value replacements and clear bump modCount, which
 * InternalIterator checks. Missing keys are reported as _no_entry_value, which the public
 * constructors require to be zero or negative.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * Optimized long key -> int map implementation
 */
public class LongIntHashMap implements LongIntMap {


    /**
     * With the default load factor, this gives 12 entries before the first doubling.
     */
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    /**
     * Largest table length. Once the table reaches it, resize leaves it unchanged and raises
     * threshold instead.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;

    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    // re-sizing whenever current size exceed this number
    protected int threshold;

    protected final float loadFactor;

    protected int size = 0;
    /**
     * Bumped by inserts, removals, value replacements, clear and resize; putting a key's current
     * value again leaves it unchanged.
     */
    protected volatile int modCount = 0;

    public final int getModCount() {
        return modCount;
    }


    // each slot holds its own arrays of keys and values
    // _len[] contains elements count
    protected int[] _len; // len holds number of objects per row
    /**
     * Key and value arrays are allocated, grown and parked together, so in every slot both are
     * null or both have the same length. That is why insert checks only the key array's length.
     */
    protected long[][] _key_table;
    protected int[][] _value_table;

    /**
     * Returned by get, put and remove for a missing key. The same number can also be stored as a
     * value, so containsKey is how to tell the two cases apart.
     */
    protected final int _no_entry_value;

    /**
     * Sets only loadFactor and _no_entry_value. The tables and _len stay null, threshold stays 0,
     * and the sign of noEntryValue is not checked.
     */
    protected LongIntHashMap(float loadFactor, int noEntryValue) {
        this.loadFactor = loadFactor;

        _no_entry_value = noEntryValue;
    }

    /**
     * Rejects a positive noEntryValue before anything else, then validates and rounds the
     * capacity: 20 becomes 32 slots with a threshold of 24.
     */
    public LongIntHashMap(int initialCapacity, float loadFactor, int noEntryValue) {

        if (noEntryValue > 0) {
            throw new RuntimeException("invalid no entry value");
        }

        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " +
                    initialCapacity);
        }
        if (initialCapacity > MAXIMUM_CAPACITY) {
            initialCapacity = MAXIMUM_CAPACITY;
        }
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " +
                    loadFactor);
        }

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }

        this.loadFactor = loadFactor;
        this.threshold = (int) (capacity * loadFactor);


        _len = new int[capacity];
        _key_table = new long[capacity][];
        _value_table = new int[capacity][];

        _no_entry_value = noEntryValue;
    }


    public LongIntHashMap(int initialCapacity, int noEntryValue) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR, noEntryValue);
    }

    /**
     * Applies the same noEntryValue check, then builds the default 16-slot table with a threshold
     * of 12.
     */
    public LongIntHashMap(int noEntryValue) {
        if (noEntryValue > 0) {
            throw new RuntimeException("invalid no entry value");
        }

        loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);

        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _key_table = new long[DEFAULT_INITIAL_CAPACITY][];
        _value_table = new int[DEFAULT_INITIAL_CAPACITY][];

        _no_entry_value = noEntryValue;
    }

    /**
     * Integer.MIN_VALUE serves as the missing-key marker.
     */
    public LongIntHashMap() {
        this(Integer.MIN_VALUE);
    }

    /**
     * Sizes the table so the copied entries stay below threshold, and keeps the source's marker.
     * Entries go straight into slots with no key search, so the source must hold each key once for
     * size to match.
     */
    public LongIntHashMap(LongIntMap map) {
        this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map.no_entry_value());

        size = map.size();

        LongIntIterator iterator = map.iterator();
        final int capacity = _key_table.length;

        while (iterator.next()) {
            final long key = iterator.key();

            final int index = indexFor(hash(key), capacity);

            if (_key_table[index] == null) {
                insertInitial(index, key, iterator.value());
            } else {
                insert(index, key, iterator.value());
            }
        }
    }


    /**
     * Uses the same mixer as the set: only the low 32 bits count, so keys 5 and 5 + 2^32 share a
     * slot and are told apart only by the scan.
     */
    private static int hash(long value) {
        int h = (int) value;
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        return h ^ (h >>> 16);
    }

    @Override
    public int no_entry_value() {
        return _no_entry_value;
    }

    /**
     * Starts a slot with fresh four-entry key and value arrays; it is used only when the slot's
     * key array is null.
     */
    private final void insertInitial(int index, long key, int value) {
        // create element 0
        _key_table[index] = new long[4];
        _key_table[index][0] = key;

        _value_table[index] = new int[4];
        _value_table[index][0] = value;

        _len[index] = 1;
    }

    /**
     * Rehashes every live entry into newCapacity slots, moving each key together with the value
     * from the same position j. At MAXIMUM_CAPACITY it raises threshold instead.
     */
    private final void resize(int newCapacity) {
        int oldCapacity = _key_table.length;

        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        int[] oldlen = _len;
        _len = new int[newCapacity];

        long[][] oldkeys = _key_table;
        _key_table = new long[newCapacity][];

        int[][] oldvalues = _value_table;
        _value_table = new int[newCapacity][];

        // iterate old table & insert to new mappings
        for (int i = oldCapacity - 1; i >= 0; --i) {
            if (oldlen[i] == 0) {
                // empty
                continue;
            }

            for (int j = oldlen[i] - 1; j >= 0; --j) {
                final long key = oldkeys[i][j];

                final int idx = indexFor(hash(key), newCapacity);

                if (_key_table[idx] == null) {
                    insertInitial(idx, key, oldvalues[i][j]);
                } else {
                    insert(idx, key, oldvalues[i][j]);
                }

            }

            // try to share this one
            final int idx = i >>> 1;

            // Checking the key array alone is enough, because both arrays of a slot are set
            // together; the drained pair is parked as spare storage.
            if (_key_table[idx] == null) {
                _key_table[idx] = oldkeys[i];
                _value_table[idx] = oldvalues[i];
            }
        }


        // Doubling 16 slots to 32 raises the threshold from 12 to 24.
        threshold = (int) (newCapacity * loadFactor);
        ++modCount;
    }


    @Override
    public int size() {
        return size;
    }


    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    private final static int indexFor(int hash, int capacity) {
        // Using power-of-two length adjustment.
        return hash & (capacity - 1);
    }

    @Override
    public int get(final long key) {
        // _value_table.length works as the slot count because both tables always have the same
        // length.
        final int index = indexFor(hash(key), _value_table.length);

        if (_len[index] == 0) {
            return _no_entry_value;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key) {
                return _value_table[index][i];
            }
        }

        return _no_entry_value;
    }

    /**
     * Performs the same lookup as get(long), but returns defaultValue instead of _no_entry_value
     * for a missing key.
     */
    @Override
    public int get(final long key, final int defaultValue) {
        final int index = indexFor(hash(key), _value_table.length);

        if (_len[index] == 0) {
            return defaultValue;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key) {
                return _value_table[index][i];
            }
        }

        return defaultValue;
    }

    /**
     * Appends the pair after the live entries. When the slot is full, both arrays are copied into
     * ones twice as long: a full 8-entry slot moves to 16 entries with the new pair at index 8.
     * Both outgrown arrays are parked together at index / 2 when that slot is null.
     */
    private final void insert(int index, long key, int value) {
        // has elements
        int len = _len[index];

        if (len != _key_table[index].length) {
            _key_table[index][len] = key;
            _value_table[index][len] = value;

        } else {
            // arrays are full
            int newlen = len << 1;

            long[] keys = _key_table[index];
            long[] newkeys = new long[newlen];

            System.arraycopy(keys, 0, newkeys, 0, len);

            newkeys[len] = key;

            int[] values = _value_table[index];
            int[] newvalues = new int[newlen];

            System.arraycopy(values, 0, newvalues, 0, len);

            newvalues[len] = value;

            _key_table[index] = newkeys;
            _value_table[index] = newvalues;

            // try to share this one
            final int shared = index >>> 1;

            if (_key_table[shared] == null) {
                _key_table[shared] = keys;
                _value_table[shared] = values;
            }
        }

        _len[index]++;
    }

    /**
     * Returns the previous value for an existing key, or _no_entry_value for a new one; if the
     * stored value equals the marker, the caller cannot tell it from a new insert.
     */
    @Override
    public int put(long key, int value) {
        int index = indexFor(hash(key), _key_table.length);

        if (_key_table[index] == null) {
            // Growth happens before a new key goes in: at size 11 with a threshold of 12, the
            // table doubles first.
            if (size + 1 >= threshold) {
                // rehash
                resize(_key_table.length << 1);

                index = indexFor(hash(key), _key_table.length);

                // After doubling, the key's new slot may already hold arrays, live or parked, so
                // insert appends to them rather than insertInitial replacing them.
                if (_key_table[index] != null) {
                    insert(index, key, value);
                    ++modCount;
                    ++size;

                    return _no_entry_value;
                }
            }

            // insert first element
            insertInitial(index, key, value);

            ++modCount;
            ++size;
            return _no_entry_value;
        }

        // iterate all elements
        for (int i = _len[index] - 1; i >= 0; --i) {
            // check for pre-existing
            if (_key_table[index][i] == key) {
                // Putting the same value again returns it without touching modCount, so open
                // iterators stay valid.
                if (_value_table[index][i] == value) {
                    // same value re-inserted
                    return value;
                } else {
                    // replace with the new value
                    int oldvalue = _value_table[index][i];
                    _value_table[index][i] = value;

                    // A replaced value counts as a modification even though size stays the same.
                    ++modCount;

                    return oldvalue;
                }
            }
        }

        // we are sure that we are not re-inserting an existing item

        // needs re-hash ?
        if (size + 1 >= threshold) {
            // The key is known to be absent, so after the resize it is placed without scanning
            // again.
            resize(_key_table.length << 1);

            index = indexFor(hash(key), _key_table.length);

            if (_key_table[index] == null) {
                insertInitial(index, key, value);
                ++modCount;
                ++size;

                return _no_entry_value;

            }
        }


        // insert new element
        insert(index, key, value);

        ++modCount;
        ++size;

        return _no_entry_value;
    }

    /**
     * Returns the removed value, or _no_entry_value when the key is absent. The slot's last live
     * pair is copied into the freed position so live entries stay packed at the front: removing a
     * from keys [a, b, c] leaves [c, b].
     */
    @Override
    public int remove(long key) {
        int index = indexFor(hash(key), _key_table.length);

        if (_len[index] == 0) {
            // no remove needed
            return _no_entry_value;
        }

        final int last = _len[index] - 1;

        // find key
        for (int i = last; i >= 0; --i) {
            if (_key_table[index][i] == key) {
                // we found matching key - remove it
                final int v = _value_table[index][i];

                // When the match is the last entry, lowering _len alone removes it.
                if (i != last) {
                    // we have more than one item

                    // replace 'current' element from table with the last element
                    _value_table[index][i] = _value_table[index][last];
                    _key_table[index][i] = _key_table[index][last];
                }

                --_len[index];
                --size;
                ++modCount;

                return v;
            }
        }

        return _no_entry_value;
    }


    @Override
    public void putAll(final LongIntMap other) {
        // Each pair goes through put, so existing keys are overwritten and the table grows as
        // needed.
        other.foreach(new LongIntWalker() {
            @Override
            public boolean walk(long key, int value) {
                put(key, value);
                return true;
            }
        });
    }

    @Override
    public void clear() {
        // mark all map as empty
        for (int i = _value_table.length - 1; i >= 0; --i) {
            // Only the counts are reset. The arrays stay allocated, so later puts reach them
            // through insert, starting at entry 0.
            _len[i] = 0;
        }

        size = 0;
        ++modCount;
    }

    @Override
    public boolean containsKey(long key) {
        final int index = indexFor(hash(key), _key_table.length);

        if (_len[index] == 0) {
            return false;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsValue(int value) {
        // Scans every live entry in every slot, so the cost grows with the table length as well as
        // with size.
        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                if (_value_table[i][j] == value) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean foreach(LongIntWalker walker) {
        // Hands the walker each key with its value, from the top slot down and from each slot's
        // last live entry down. It returns false as soon as the walker does.
        if (size == 0) {
            return true;
        }

        for (int i = _key_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                if (walker.walk(_key_table[i][j], _value_table[i][j])) {
                    continue;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public LongList cloneKeys() {
        // cloneKeys and cloneValues walk in the same order, so for an unchanged map, position k in
        // one list pairs with position k in the other.
        final LongArrayList list = new LongArrayList(size);

        if (size == 0) {
            return list;
        }

        for (int i = _key_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                list.add(_key_table[i][j]);
            }
        }


        return list;
    }

    @Override
    public IntList cloneValues() {
        final IntArrayList list = new IntArrayList(size);

        if (size == 0) {
            return list;
        }

        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                list.add(_value_table[i][j]);
            }
        }


        return list;
    }


    @Override
    public LongIntIterator iterator() {
        return new InternalIterator();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        foreach(new LongIntWalker() {
            @Override
            public boolean walk(long key, int value) {
                // Produces one "key : value" line per entry, each ending in a newline; an empty
                // map gives an empty string.
                sb.append(key + " : " + value + "\n");
                return true;
            }
        });

        return sb.toString();
    }

    /**
     * Tracks the current slot in hashIndex and the current entry in pos, moving through entries in
     * the same order as foreach. key() and value() read the pair at that position.
     */
    protected class InternalIterator implements LongIntIterator {

        /**
         * Shadows the outer modCount, so the outer count is read through LongIntHashMap.this.
         */
        protected int modCount = getModCount();

        protected boolean _found;

        protected int hashIndex = _key_table.length;
        protected int pos = -1;

        @Override
        public boolean next() {
            _found = false;

            if (LongIntHashMap.this.getModCount() != modCount) {
                throw new ConcurrentModificationException();
            }

            // pos > 0 means entries below the current one remain in this slot. At pos 0 the search
            // moves to lower slots.
            if (pos > 0) {
                // next item is in the same table slot
                --pos;
                _found = true;
                return true;
            }

            --hashIndex;

            // move to the previous slot that contains data
            while (hashIndex >= 0) {
                if (_len[hashIndex] != 0 &&
                        (pos = _len[hashIndex] - 1) != -1) {

                    _found = true;
                    return true;
                }

                --hashIndex;
            }

            // we reached end of iterator
            return false;
        }

        @Override
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }

            // This check runs after the _found check, so a remove without a preceding next()
            // throws IllegalStateException even if the map has changed.
            if (modCount != LongIntHashMap.this.getModCount()) {
                throw new ConcurrentModificationException();
            }

            assert hashIndex >= 0;

            // Allows one remove per next(). The iterator's copy then takes the map's new count, so
            // this iterator stays valid while any others fail.
            _found = false;

            // replace 'current' element from table with the last element of the bucket
            final int last = --_len[hashIndex];
            // The last live key and value, already visited, move into pos. pos stays, so the
            // following next() goes on below it.
            if (last != pos) {
                // we had more than one elements in this bucket
                _value_table[hashIndex][pos] = _value_table[hashIndex][last];
                _key_table[hashIndex][pos] = _key_table[hashIndex][last];
            }

            // update map size
            --size;

            // update modCount for iterator and collection
            modCount = ++LongIntHashMap.this.modCount;
        }

        @Override
        public long key() {
            // Valid only after next() returned true and before remove(); otherwise it throws
            // IllegalStateException.
            if (!_found) {
                throw new IllegalStateException();
            }

            return _key_table[hashIndex][pos];
        }

        @Override
        public int value() {
            if (!_found) {
                throw new IllegalStateException();
            }

            return _value_table[hashIndex][pos];
        }
    }
}
