/*
 * Maps short keys to int values in a hash table of parallel per-bucket arrays, without boxing. A
 * key's bucket comes from hash() masked by indexFor(); the keys of bucket i are in _key_table[i]
 * and their values at the same positions in _value_table[i], with _len[i] live entries. put()
 * either replaces an existing key's value or appends a new entry, doubling the table through
 * resize() when size reaches threshold. Absence is reported by returning _no_entry_value, which
 * must be zero or negative. foreach(), cloneKeys(), cloneValues() and InternalIterator visit
 * buckets from the highest index down and slots from the last down, and modCount tracks structural
 * and value changes.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ShortIntHashMap implements ShortIntMap {

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * When size + 1 reaches this value, put() doubles the table; it is (int) (capacity *
     * loadFactor).
     */
    protected int threshold;
    protected final float loadFactor;
    protected int size = 0;

    /**
     * Raised by inserts, value replacements, removals, resizes and clear(); iterators compare
     * against it to detect outside changes.
     */
    protected volatile int modCount = 0;

    /**
     * Live entry count per bucket; cleared buckets keep their arrays, so readers test this count
     * rather than null.
     */
    protected int[] _len;
    protected short[][] _key_table;
    /**
     * Parallel to _key_table: slot j of bucket i holds the value of the key in the same slot, so
     * every move or removal must update both tables together.
     */
    protected int[][] _value_table;
    /**
     * Returned by get(key), put() and remove() when the key is absent, so a stored value equal to
     * it cannot be told apart from a missing key.
     */
    protected final int _no_entry_value;

    public final int getModCount() {
        return modCount;
    }

    /**
     * Sets only the load factor and no-entry value; the tables, _len and threshold stay unset and
     * must be assigned before any lookup or insert.
     */
    protected ShortIntHashMap(float loadFactor,int no_entry_value) {
        this.loadFactor = loadFactor;
        this._no_entry_value = no_entry_value;
    }

    public ShortIntHashMap(int initialCapacity, float loadFactor, int no_entry_value) {
        // Rejects any positive no-entry value; zero and negatives are accepted.
        if (no_entry_value > 0) {
            throw new RuntimeException("invalid no entry value");
        }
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
        // Rounds up to a power of two, e.g. 100 becomes 128, so indexFor() can mask with capacity
        // - 1.
        for (; capacity < initialCapacity; capacity <<= 1) {
            ;
        }
        this.loadFactor = loadFactor;
        threshold = (int) (capacity * loadFactor);
        _len = new int[capacity];
        _key_table = new short[capacity][];
        _value_table = new int[capacity][];
        _no_entry_value = no_entry_value;
    }

    public ShortIntHashMap(int initialCapacity, int no_entry_value) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
    }

    /**
     * Builds 16 buckets with threshold 12 under the same no-entry rule as the main constructor.
     */
    public ShortIntHashMap(int no_entry_value) {
        if (no_entry_value > 0) {
            throw new RuntimeException("invalid no entry value");
        }
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _key_table = new short[DEFAULT_INITIAL_CAPACITY][];
        _value_table = new int[DEFAULT_INITIAL_CAPACITY][];
        _no_entry_value = no_entry_value;
    }

    public ShortIntHashMap() {
        // Uses Integer.MIN_VALUE as the default no-entry value.
        this(Integer.MIN_VALUE);
    }

    public ShortIntHashMap(ShortIntMap map) {
        // Sizes the table so every copied entry fits under the threshold and keeps the source's
        // no-entry value, e.g. 12 entries give 12 / 0.75 + 1 = 17, which rounds up to 32 buckets.
        this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map.no_entry_value());
        // Entries are placed directly rather than through put(), so there is no duplicate check,
        // no resize and no modCount change; this relies on source keys being distinct.
        size = map.size();
        final ShortIntIterator iterator = map.iterator();
        final int capacity = _key_table.length;
        while (iterator.next()) {
            short key = iterator.key();
            int indexFor = indexFor(hash(key), capacity);
            if (_key_table[indexFor] == null) {
                insertInitial(indexFor, key, iterator.value());
            } else {
                insert(indexFor, key, iterator.value());
            }
        }
    }

    /**
     * Mixes the key's bits so that the low bits chosen by indexFor() depend on the whole key.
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

    @Override
    public int no_entry_value() {
        return _no_entry_value;
    }

    /**
     * Starts a bucket with four-slot key and value arrays holding the one entry.
     */
    private final void insertInitial(int index, short key, int value) {
        _key_table[index] = new short[4];
        _key_table[index][0] = key;
        _value_table[index] = new int[4];
        _value_table[index][0] = value;
        _len[index] = 1;
    }

    /**
     * Rehashes every live entry into tables of the new capacity, keeping each value with its key,
     * then recomputes threshold.
     */
    private final void resize(int newCapacity) {
        // At the largest table, growth stops and threshold becomes Integer.MAX_VALUE so put()
        // never asks again.
        if (_value_table.length == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        int[] oldLen = _len;
        _len = new int[newCapacity];

        short[][] oldKeyTable = _key_table;
        _key_table = new short[newCapacity][];
        int[][] oldValueTable = _value_table;
        _value_table = new int[newCapacity][];

        for (int i = oldKeyTable.length - 1; i >= 0; i--) {
            if (oldLen[i] != 0) {
                for (int j = oldLen[i] - 1; j >= 0; j--) {
                    short k = oldKeyTable[i][j];
                    // Keys from one old bucket may land in different new buckets because one more
                    // hash bit is now used.
                    int indexFor = indexFor(hash(k), newCapacity);
                    if (_key_table[indexFor] == null) {
                        insertInitial(indexFor, k, oldValueTable[i][j]);
                    } else {
                        insert(indexFor, k, oldValueTable[i][j]);
                    }
                }
                int parent = i >>> 1;
                if (_key_table[parent] == null) {
                    _key_table[parent] = oldKeyTable[i];
                    _value_table[parent] = oldValueTable[i];
                }
            }
        }

        threshold = (int) (newCapacity * loadFactor);
        modCount++;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Requires a power-of-two capacity; with 32 buckets the mask is 31, so the low five hash bits
     * pick the bucket.
     */
    private static final int indexFor(int h, int capacity) {
        return h & (capacity - 1);
    }

    @Override
    public int get(short key) {
        // Scans only the key's bucket, newest slot first, comparing keys and returning the value
        // at the matching position.
        final int i = indexFor(hash(key), _value_table.length);
        if (_len[i] == 0) {
            return _no_entry_value;
        }
        for (int j = _len[i] - 1; j >= 0; j--) {
            if (_key_table[i][j] == key) {
                return _value_table[i][j];
            }
        }
        return _no_entry_value;
    }
    @Override
    public int get(short key, int defaultValue) {
        final int i = indexFor(hash(key), _value_table.length);
        if (_len[i] == 0) {
            return defaultValue;
        }
        for (int j = _len[i] - 1; j >= 0; j--) {
            if (_key_table[i][j] == key) {
                return _value_table[i][j];
            }
        }
        return defaultValue;
    }

    /**
     * Appends the pair at slot len; when the bucket is full, both arrays are copied into arrays
     * twice as long, e.g. 4 slots to 8.
     */
    private final void insert(int indexFor, short key, int value) {
        int len = _len[indexFor];
        if (len == _key_table[indexFor].length) {
            int newLen = len << 1;
            final short[] keys = _key_table[indexFor];
            short[] newKeys = new short[newLen];
            System.arraycopy(keys, 0, newKeys, 0, len);
            newKeys[len] = key;

            final int[] values = _value_table[indexFor];
            int[] newValues = new int[newLen];
            System.arraycopy(values, 0, newValues, 0, len);
            newValues[len] = value;

            _key_table[indexFor] = newKeys;
            _value_table[indexFor] = newValues;
            _len[indexFor]++;
            int parent = indexFor >>> 1;
            if (_key_table[parent] == null) {
                _key_table[parent] = keys;
                _value_table[parent] = values;
            }
        } else {
            _key_table[indexFor][len] = key;
            _value_table[indexFor][len] = value;
            _len[indexFor]++;
        }
    }

    @Override
    public int put(short key, int value) {
        // The bucket index is recomputed after any resize because the mask changes with capacity.
        int indexFor = indexFor(hash(key), _key_table.length);
        // A null bucket has never held a key, so this must be a new entry and the search for an
        // existing key is skipped.
        if (_key_table[indexFor] == null) {
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);
                indexFor = indexFor(hash(key), _key_table.length);
                // After resizing, the key's new bucket may already hold entries, so the pair is
                // appended rather than starting a new bucket.
                if (_key_table[indexFor] != null) {
                    insert(indexFor, key, value);
                    modCount++;
                    size++;
                    return _no_entry_value;
                }
            }
            insertInitial(indexFor, key, value);
            modCount++;
            size++;
            return _no_entry_value;
        }

        final int len = _len[indexFor];
        // An existing key is updated in place: the same value returns at once with no modCount
        // change, otherwise the old value is returned and size stays the same.
        for (int i = len - 1; i >= 0; i--) {
            if (_key_table[indexFor][i] == key) {
                if (_value_table[indexFor][i] == value) {
                    return value;
                }
                int old = _value_table[indexFor][i];
                _value_table[indexFor][i] = value;

                modCount++;
                return old;
            }
        }

        // Growth is checked only for a new key, after the search, so replacing a value never
        // resizes.
        if (size + 1 >= threshold) {
            resize(_key_table.length << 1);
            indexFor = indexFor(hash(key), _key_table.length);
            if (_key_table[indexFor] == null) {
                insertInitial(indexFor, key, value);
                modCount++;
                size++;
                return _no_entry_value;
            }
        }

        insert(indexFor, key, value);

        modCount++;
        size++;
        return _no_entry_value;
    }

    @Override
    public int remove(short key) {
        // Removal moves the bucket's last entry into the freed slot, key and value together, so
        // order within a bucket is not kept.
        final int indexFor = indexFor(hash(key), _key_table.length);
        if (_len[indexFor] == 0) {
            return _no_entry_value;
        }
        final int last = _len[indexFor] - 1;
        for (int i = last; i >= 0; i--) {
            if (_key_table[indexFor][i] == key) {
                int removed = _value_table[indexFor][i];
                if (i != last) {
                    _value_table[indexFor][i] = _value_table[indexFor][last];
                    _key_table[indexFor][i] = _key_table[indexFor][last];
                }
                _len[indexFor]--;
                modCount++;
                size--;
                return removed;
            }
        }
        return _no_entry_value;
    }

    @Override
    public void putAll(ShortIntMap map) {
        // Goes through put(), so keys already present have their values replaced and the table
        // grows as needed.
        map.foreach(new ShortIntWalker() {
            @Override
            public boolean walk(short key, int value) {
                put(key, value);
                return true;
            }
        });

    }

    @Override
    public void clear() {
        // Only the counts are reset; bucket arrays stay allocated for reuse.
        for (int i = _value_table.length - 1; i >= 0; i--) {
            _len[i] = 0;
        }
        size = 0;
        modCount ++;
    }

    @Override
    public boolean containsKey(short key) {
        final int indexFor = indexFor(hash(key), _key_table.length);
        if (_len[indexFor] == 0) {
            return false;
        }
        for (int i = _len[indexFor] - 1; i >= 0; i--) {
            if (_key_table[indexFor][i] == key) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(int value) {
        // Values are not hashed, so this scans every live entry of every bucket.
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    if (_value_table[i][j] == value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean foreach(ShortIntWalker walker) {
        // Returns false as soon as the walker does, true after visiting every entry or when the
        // map is empty.
        if (size == 0) {
            return true;
        }
        for (int i = _key_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    if (!walker.walk(_key_table[i][j], _value_table[i][j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public ShortList cloneKeys() {
        // Keys come out in table order; cloneValues() uses the same order, so position k of both
        // lists belongs to one entry.
        final ShortArrayList list = new ShortArrayList(size);
        if (size == 0) {
            return list;
        }
        for (int i = _key_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    list.add(_key_table[i][j]);
                }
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
        for (int i = _value_table.length - 1; i >= 0; i--) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; j--) {
                    list.add(_value_table[i][j]);
                }
            }
        }
        return list;
    }

    @Override
    public ShortIntIterator iterator() {
        return new InternalIterator();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        foreach(new ShortIntWalker() {

            @Override
            public boolean walk(short i, int j) {
                // Each entry is written as key, " : ", value and a newline; an empty map gives an
                // empty string.
                sb.append(i + " : " + j + "\n");
                return true;
            }
        });
        return sb.toString();
    }

    /**
     * A cursor that walks buckets from the top index down and each bucket from its last slot down;
     * next() must return true before key(), value() or remove() can be used.
     */
    protected class InternalIterator implements ShortIntIterator {

        protected int modCount = ShortIntHashMap.this.modCount;
        /**
         * Starts one past the last bucket with pos at -1 so the first next() moves to the highest
         * non-empty bucket.
         */
        protected int hashIndex = _key_table.length;
        protected int pos = -1;
        protected boolean _found;

        @Override
        public boolean next() {
            _found = false;
            if (ShortIntHashMap.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            // Stays in the current bucket while lower slots remain; otherwise it moves down to the
            // next bucket with live entries.
            if (pos > 0) {
                pos--;
                _found = true;
                return true;
            }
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
            if (ShortIntHashMap.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            assert hashIndex >= 0;
            _found = false;
            // Example: a bucket with entries at slots 0, 1, 2 visited at 2 then 1; removing slot 1
            // moves slot 2's pair into it, and the next call continues at slot 0.
            int len = -- _len[hashIndex];
            if (len != pos) {
                // the entry moved into pos has already been visited
                _value_table[hashIndex][pos] = _value_table[hashIndex][len];
                _key_table[hashIndex][pos] = _key_table[hashIndex][len];
            }
            size --;
            // Keeps the snapshot in step so this iterator's own removal does not trigger
            // ConcurrentModificationException.
            modCount = ++ShortIntHashMap.this.modCount;
        }

        @Override
        public short key() {
            if (!_found) {
                throw new IllegalStateException();
            }
            // No modCount check is made here, only in next() and remove().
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
