/*
 * Maps byte keys to int values in a hash table whose buckets are parallel growable arrays:
 * _key_table and _value_table hold each bucket's keys and values at matching positions, and _len
 * holds how many slots of each bucket are in use. Lookups hash the key, mask it to a bucket with
 * indexFor and scan that bucket from its last slot down. put appends through insertInitial or
 * insert, and doubles the table through resize once size reaches threshold. A missing key is
 * reported with _no_entry_value rather than an exception. Changes made by put, remove, clear,
 * resize and the iterator bump modCount, which InternalIterator checks.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ByteIntHashMap implements ByteIntMap {

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    protected int size = 0;
    protected int threshold;
    protected final float loadFactor;
    /**
     * Counts changes; InternalIterator compares its snapshot against this, and getModCount exposes
     * it to callers.
     */
    protected volatile int modCount = 0;

    public final int getModCount() {
        return modCount;
    }

    /**
     * Sets only the load factor and missing-key value, leaving threshold at zero and the three
     * tables null, so no lookup or put can work until they are allocated.
     */
    protected ByteIntHashMap(float loadFactor, int no_entry_value) {
        this.loadFactor = loadFactor;
        this._no_entry_value = no_entry_value;
    }

    public ByteIntHashMap(int initialCapacity, float loadFactor, int no_entry_value) {
        // The missing-key value must be zero or negative; a positive one is rejected here and in
        // the single-argument constructor.
        if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
        if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        if (initialCapacity > MAXIMUM_CAPACITY) initialCapacity = MAXIMUM_CAPACITY;
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);

        // get the closest power of two not below initial capacity
        int capacity = 1;
        // Rounds up to a power of two so indexFor can mask instead of divide: 20 gives 32, and 0
        // gives 1, whose threshold (int)(1 * 0.75) is 0, so the first put already doubles the
        // table.
        for (; capacity < initialCapacity; capacity <<= 1) ;

        this.loadFactor = loadFactor;
        // Resizing starts once size + 1 reaches this: with capacity 16 and factor 0.75 it is 12,
        // so adding a new key while 11 are stored doubles the table.
        this.threshold = (int) (capacity * loadFactor);
        this._len = new int[capacity];
        this._key_table = new byte[capacity][];
        this._value_table = new int[capacity][];
        this._no_entry_value = no_entry_value;
    }

    public ByteIntHashMap(int initialCapacity, int no_entry_value) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
    }

    public ByteIntHashMap(int no_entry_value) {
        if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        this.threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        this._len = new int[DEFAULT_INITIAL_CAPACITY];
        this._key_table = new byte[DEFAULT_INITIAL_CAPACITY][];
        this._value_table = new int[DEFAULT_INITIAL_CAPACITY][];
        this._no_entry_value = no_entry_value;
    }

    // NOTE that default NO_ENTRY_VALUE
    // is set to Integer.MIN_VALUE
    public ByteIntHashMap() {
        this(Integer.MIN_VALUE);
    }

    public ByteIntHashMap(ByteIntMap map) {
        // Sizes the table so the copied entries stay below threshold: 20 entries give (int)(20 /
        // 0.75) + 1 = 27, rounded up to 32 with threshold 24; the floor is 16.
        this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map.no_entry_value());
        // Size is set up front because the loop below inserts directly, skipping put's duplicate
        // check and resize, which relies on the source map's keys being distinct.
        this.size = map.size();

        ByteIntIterator i = map.iterator();
        // insert entries into the
        // already sized hash table
        final int capacity = _key_table.length;
        while (i.next()) {
            // compute hash(value)
            byte k = i.key();
            int hash = hash(k);

            // compute index(hash)
            int index = indexFor(hash, capacity);
            if (_key_table[index] == null)
                insertInitial(index, k, i.value());
            else
                insert(index, k, i.value());
        }
    }


    // mix the bits of the key to spread keys over the buckets
    private static int hash(byte k) {
        // A byte widens with sign extension, so negative keys start as negative ints; the shifts
        // and xors spread all bits into the low ones that indexFor keeps.
        int h = k;
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        h ^= (h >>> 16);
        return h;
    }

    /**
     * Returned by get, put and remove when there is no mapping, so a stored value equal to it can
     * only be told apart from a missing key with containsKey.
     */
    protected final int _no_entry_value;

    public int no_entry_value() {
        return _no_entry_value;
    }

    private final void insertInitial(int index, byte key, int value) {
        // A new bucket starts with room for four entries; insert doubles both arrays when they
        // fill.
        _key_table[index] = new byte[4];
        _key_table[index][0] = key;
        _value_table[index] = new int[4];
        _value_table[index][0] = value;
        _len[index] = 1;
    }

    // rehash all entries into a table of the new capacity
    private final void resize(int newCapacity) {
        // no room for more
        if (_value_table.length == MAXIMUM_CAPACITY) {
            // At the maximum capacity the table stops growing and the raised threshold keeps put
            // from calling resize again; buckets then just get longer.
            threshold = Integer.MAX_VALUE;
            return;
        }

        // length of arrays by table
        int[] old_len = _len;

        // data that must be reallocated
        // on the new buckets
        _len = new int[newCapacity];
        // key table: shift keys to new locations
        byte[][] old_key = _key_table;
        _key_table = new byte[newCapacity][];
        // value table: shift values to new locations
        int[][] old_value = _value_table;
        _value_table = new int[newCapacity][];

        // relocation of data
        // starting from the bottom
        for (int parent = old_key.length - 1; parent >= 0; --parent) {
            if (old_len[parent] != 0) {
                // relocation of values and len
                for (int i = old_len[parent] - 1; i >= 0; --i) {
                    // get next value
                    byte key = old_key[parent][i];
                    // compute index on the new table
                    int index = indexFor(hash(key), newCapacity);
                    // insert it
                    if (_key_table[index] == null)
                        insertInitial(index, key, old_value[parent][i]);
                    else
                        insert(index, key, old_value[parent][i]);
                }
                // merge children
                int dad = parent >>> 1;
                // reuse the old arrays for an empty parent bucket
                if (_key_table[dad] == null) {
                    // The old arrays become preallocated storage for an empty new bucket at parent
                    // / 2; its _len stays 0, so later inserts there go through insert and
                    // overwrite the stale contents.
                    _key_table[dad] = old_key[parent];
                    _value_table[dad] = old_value[parent];
                }
            }
        }
        // next resize point
        threshold = (int) (newCapacity * loadFactor);
        // Entry positions have changed, so bumping modCount makes open iterators fail.
        modCount++;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    // logical index of the hash bucket for a given hash
    private static final int indexFor(int h, int length) {
        return h & (length - 1);
    }

    public int get(final byte key) {
        int h = hash(key);
        // Only slots below _len are read; anything at or past it is stale.
        int index = indexFor(h, _value_table.length);
        if (_len[index] == 0) {
            return _no_entry_value;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key)
                return _value_table[index][i];
        }
        return _no_entry_value;
    }

    /**
     * Same lookup as get, but a missing key yields the caller's defaultValue instead of
     * _no_entry_value.
     */
    public int get(final byte key, final int defaultValue) {
        int h = hash(key);
        int index = indexFor(h, _value_table.length);
        if (_len[index] == 0) {
            return defaultValue;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key)
                return _value_table[index][i];
        }
        return defaultValue;
    }

    // table of table
    protected int[] _len;
    /**
     * A non-null bucket array may still have _len 0 after clear, remove or array reuse, so lookups
     * test _len rather than null.
     */
    protected byte[][] _key_table;
    protected int[][] _value_table;

    private final void insert(int index, byte key, int value) {

        // length of arrays in table[index]
        int t_len = _len[index];
        // check for overflow and copy smaller array to an actual one
        if (t_len == _key_table[index].length) {
            // A full bucket doubles, 4 slots becoming 8, and both arrays are copied so keys and
            // values keep matching positions.
            int ntl = t_len << 1;
            byte[] old_key = _key_table[index];
            byte[] new_key = new byte[ntl];
            System.arraycopy(old_key, 0, new_key, 0, t_len);
            // now, append new element
            new_key[t_len] = key;

            int[] old_value = _value_table[index];
            int[] new_value = new int[ntl];
            System.arraycopy(old_value, 0, new_value, 0, t_len);

            new_value[t_len] = value;

            _key_table[index] = new_key;
            _value_table[index] = new_value;
            _len[index]++;
            // The replaced arrays go to bucket index / 2 if it has none, so a later first put
            // there appends into them instead of allocating; at index 0 the parent is the bucket
            // itself, already non-null.
            int dad = index >>> 1;
            if (_key_table[dad] == null) {
                _key_table[dad] = old_key;
                _value_table[dad] = old_value;
            }
        } else {
			/*
			 * if there is no overflow just append
			 * the new element to the actual array
			 */
            _key_table[index][t_len] = key;
            _value_table[index][t_len] = value;
            _len[index]++;
        }
    }

    /**
     * Returns _no_entry_value when the key is new and the previous value when it was present; only
     * new keys can trigger a resize.
     */
    public int put(final byte key, final int value) {
        final int h = hash(key);

        int index = indexFor(h, _key_table.length);
        if (_key_table[index] == null) {
            // Growth is checked before creating the bucket; after doubling, the key's new bucket
            // may already exist, so the key is appended with insert.
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);
                index = indexFor(h, _key_table.length);
                if (_key_table[index] != null) {
                    insert(index, key, value);
                    ++modCount;
                    ++size;
                    return _no_entry_value;
                }
            }
            insertInitial(index, key, value);
            ++modCount;
            ++size;
            return _no_entry_value;
        }

        // check duplicates
        for (int i = _len[index] - 1; i >= 0; --i) {
            // An existing key keeps its slot and size is unchanged; modCount moves only when the
            // stored value differs, so iterators survive a same-value put.
            if (_key_table[index][i] == key) {
                // avoid unnecessary writes
                if (_value_table[index][i] == value) return value;
                // write then return old value
                int prev = _value_table[index][i];
                _value_table[index][i] = value;
                ++modCount;
                return prev;
            }
        }

        // The key is new and its bucket is non-empty; after a resize its new bucket may be empty,
        // so insertInitial is used there.
        if (size + 1 >= threshold) {
            resize(_key_table.length << 1);
            index = indexFor(h, _key_table.length);
            if (_key_table[index] == null) {
                insertInitial(index, key, value);
                ++modCount;
                ++size;
                return _no_entry_value;
            }
        }
        insert(index, key, value);
        ++modCount;
        ++size;
        return _no_entry_value;
    }

    public int remove(final byte key) {
        final int index_for_value = indexFor(hash(key), _key_table.length);
        if (_len[index_for_value] == 0) {
            return _no_entry_value;
        }

        final int last_pos = _len[index_for_value] - 1;
        int pos = last_pos;
        // Scans from the last slot down; pos ends at -1 when the key is absent.
        for (; pos >= 0; --pos) {
            if (_key_table[index_for_value][pos] == key) {
                break;
            }
        }

        // pos == -1 if this value is not present in this map
        if (pos == -1) {
            return _no_entry_value;
        } else {
            final int _tmp_value = _value_table[index_for_value][pos];
            // replace removed value with the latest to ensure
            // constant time removal
            if (pos != last_pos) {
                // Moving the last entry into the hole keeps slots packed but reorders the bucket:
                // removing slot 1 of keys [a, b, c] leaves [a, c].
                _value_table[index_for_value][pos] = _value_table[index_for_value][last_pos];
                _key_table[index_for_value][pos] = _key_table[index_for_value][last_pos];
            }
            --_len[index_for_value];
            ++modCount;
            --size;
            return _tmp_value;
        }
    }

    public void putAll(ByteIntMap m) {
        m.foreach(new ByteIntWalker() {
            public boolean walk(byte key, int value) {
                // Each entry goes through put, so existing keys are overwritten and the table
                // grows as needed.
                put(key, value);
                return true;
            }
        });
    }

    public void clear() {
        // Only lengths are reset; bucket arrays, capacity and threshold are kept, so refilling
        // reuses the same storage.
        for (int i = _value_table.length - 1; i >= 0; --i) {
            _len[i] = 0;
        }
        size = 0;
        ++modCount;
    }

    public boolean containsKey(final byte key) {
        int h = hash(key);
        int index = indexFor(h, _key_table.length);
        if (_len[index] == 0) {
            return false;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_key_table[index][i] == key)
                return true;
        }
        return false;
    }

    public boolean containsValue(final int value) {
        // Values are not indexed, so this scans every used slot of every bucket.
        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; --j) {
                    if (_value_table[i][j] == value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Visits buckets from the highest index down and each bucket from its last slot; a walker
     * returning false stops the walk and makes this return false.
     */
    public boolean foreach(ByteIntWalker walker) {
        if (size == 0) {
            return true;
        }

        // buckets loop
        for (int i = _key_table.length - 1; i >= 0; --i) {
            // bucket not empty
            if (_len[i] != 0) {
                // bucket elements loop
                for (int j = _len[i] - 1; j >= 0; --j) {
                    // forward each element
                    if (!walker.walk(_key_table[i][j], _value_table[i][j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the same bucket and slot order as cloneValues, so on an unchanged map the two lists
     * line up index by index.
     */
    public ByteList cloneKeys() {
        ByteArrayList _tmp = new ByteArrayList(size);
        if (size == 0) {
            return _tmp;
        }

        // buckets loop
        for (int i = _key_table.length - 1; i >= 0; --i) {
            // bucket not empty
            if (_len[i] != 0) {
                // bucket elements loop
                for (int j = _len[i] - 1; j >= 0; --j) {
                    // forward each element
                    _tmp.add(_key_table[i][j]);
                }
            }
        }
        return _tmp;
    }

    public IntList cloneValues() {
        IntArrayList _tmp = new IntArrayList(size);
        if (size == 0) {
            return _tmp;
        }

        // buckets loop
        for (int i = _value_table.length - 1; i >= 0; --i) {
            // bucket not empty
            if (_len[i] != 0) {
                // bucket elements loop
                for (int j = _len[i] - 1; j >= 0; --j) {
                    // forward each element
                    _tmp.add(_value_table[i][j]);
                }
            }
        }
        return _tmp;
    }

    public ByteIntIterator iterator() {
        return new InternalIterator();
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        this.foreach(new ByteIntWalker() {
            public boolean walk(byte key, int value) {
                sb.append(key + " : " + value + "\n");
                return true;
            }
        });
        return sb.toString();
    }

    protected class InternalIterator implements ByteIntIterator {
        /**
         * Snapshot of the map's modCount; next and remove throw ConcurrentModificationException
         * once the map changes other than through this iterator's remove.
         */
        protected int modCount = ByteIntHashMap.this.modCount;
        protected boolean _found;
        /**
         * Starts one past the last bucket with pos -1, so the first next steps into the highest
         * bucket.
         */
        protected int hashIndex = _key_table.length;
        protected int pos = -1;


        public boolean next() {
            _found = false;
            if (ByteIntHashMap.this.modCount != modCount) throw new ConcurrentModificationException();

            // Steps down within the current bucket while lower slots remain.
            if (pos > 0) {
                --pos;
                _found = true;
                return true;
            }

            --hashIndex;

            while (hashIndex >= 0) {
                if (_len[hashIndex] == 0) {
                    --hashIndex;
                    continue;
                }

                // Enters the next non-empty lower bucket at its last used slot.
                pos = _len[hashIndex] - 1;
                if (pos != -1) {
                    _found = true;
                    return true;
                }

                --hashIndex;
            }

            // there are no more values to return
            return false;
        }


        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }

            if (ByteIntHashMap.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            assert (hashIndex >= 0);

            _found = false;

            // Moves the bucket's last entry into the current slot; that entry sat above pos and
            // was already returned, so the swap neither skips nor repeats an entry.
            int last_pos = --_len[hashIndex];

            if (last_pos != pos) {
                _value_table[hashIndex][pos] = _value_table[hashIndex][last_pos];
                _key_table[hashIndex][pos] = _key_table[hashIndex][last_pos];
            }

            size--;
            // Resyncs the snapshot so this iterator keeps working after its own removal, while
            // other open iterators will fail.
            this.modCount = ++ByteIntHashMap.this.modCount;
        }

        /**
         * Readable only between a successful next and any remove; otherwise IllegalStateException.
         */
        public byte key() {
            if (!_found) {
                throw new IllegalStateException();
            }
            return _key_table[hashIndex][pos];
        }

        public int value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            return _value_table[hashIndex][pos];
        }
    }
}
