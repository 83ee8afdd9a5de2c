package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * Simple implementation of ShortByteMap using hash table.
 */
public class ShortByteHashMap implements ShortByteMap {
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    /**
     * Capacity is capped at 2^30; at that size resize() stops growing the table.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    protected int size = 0;
    protected int threshold;
    protected final float loadFactor;
    protected volatile int modCount = 0;  // to support concurrent modification detection

    public final int getModCount() {
        return modCount;
    }

    /**
     * Bucket i holds _len[i] entries at positions 0.._len[i]-1 of _key_table[i] and
     * _value_table[i]. A null bucket always has _len 0. A non-null bucket may also have _len 0
     * after clear(), remove() or array reuse, so lookups test _len, not null.
     */
    protected int[] _len;                  // _len[idx] indicates how many entries in _key_table[idx] and _value_table[idx].
    protected short[][] _key_table;        // short keys
    protected byte[][] _value_table;      // value to be stored

    /**
     * Returned by get, put and remove when a key is absent. The public constructors reject
     * positive values.
     */
    protected final byte _no_entry_value;

    /**
     * Leaves _len, both tables and threshold at their defaults of null and 0.
     */
    protected ShortByteHashMap(float loadFactor, byte noEntryValue) {
        this.loadFactor = loadFactor;
        this._no_entry_value = noEntryValue;
    }

    /**
     * Constructor of ShortByteHashMap.
     */
    public ShortByteHashMap(int initialCapacity,
                            float loadFactor, byte noEntryValue) {
        if (noEntryValue > 0) {   // must not be a positive number
            throw new RuntimeException("invalid no entry value");
        }
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " +
                                               initialCapacity);
        }
        if (initialCapacity > MAXIMUM_CAPACITY) {
            // you should use a nice key which results in very few collision.
            initialCapacity = MAXIMUM_CAPACITY;
        }
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }
        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }
        this.loadFactor = loadFactor;
        threshold = (int)(capacity * loadFactor);
        _len = new int[capacity];
        _key_table = new short[capacity][];
        _value_table = new byte[capacity][];
        this._no_entry_value = noEntryValue;
    }


    /**
     * Constructor of ShortByteHashMap. ShortByteHashMap will automatically resize
     * underlying hash table data structure as elements come in.
     * Construct an empty map with the specified initial capacity
     * and the default load factor (0.75).
     */
    public ShortByteHashMap(int initalCapacity, byte noEntryValue) {
        this(initalCapacity, DEFAULT_LOAD_FACTOR, noEntryValue);
    }

    /**
     * Constructor of ShortByteHashMap. ShortByteHashMap will automatically resize
     * underlying hash table data structure as elements come in.
     * Construct an empty map with the default initial capacity
     * (16) and the default load factor (0.75).
     */
    public ShortByteHashMap(byte noEntryValue) {
        if (noEntryValue > 0) {   // must not be a positive number
            throw new RuntimeException("invalid no entry value");
        }
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _key_table = new short[DEFAULT_INITIAL_CAPACITY][];
        _value_table = new byte[DEFAULT_INITIAL_CAPACITY][];
        this._no_entry_value = noEntryValue;
    }

    /**
     * Constructor of ShortByteHashMap. ShortByteHashMap will automatically resize
     * underlying hash table data structure as elements come in.
     * Construct an empty map with the default initial capacity
     * (16) and the default load factor (0.75).
     */
    public ShortByteHashMap() {
        this(Byte.MIN_VALUE); // use Byte.MIN_VALUE as default no entry value
    }

    /**
     * Copy Constructor. Copies the values in an existing map into
     * the new map.
     */
    public ShortByteHashMap(ShortByteMap other) {
        // Sized so the copy never triggers resize(): 30 entries give max(41, 16) = 41, rounded up
        // to 64 buckets with threshold 48. size is set directly because insertInitial and insert
        // do not count entries. The keys of other are taken as distinct, with no duplicate check.
        this(Math.max((int) (other.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, other.no_entry_value());
        this.size = other.size();

        ShortByteIterator iter = other.iterator();
        int len = _key_table.length;
        while (iter.next()) {
            short key = iter.key();
            int idx = indexFor(hash(key), len);
            if (_key_table[idx] == null) {
                insertInitial(idx, key, iter.value());
            } else {
                insert(idx, key, iter.value());
            }
        }
    }

    /**
     * Hash function.
     */
    private static int hash(short x) {
        // Mixes the key bits across the whole int, so that indexFor, which keeps only the low
        // bits, spreads nearby keys over the buckets.
        int h;
        h = x + (x << 15 ^ 0xffffcd7d);
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        return h ^ (h >>> 16);
    }


    // Interface methods


    @Override
    public byte no_entry_value() {
        return _no_entry_value;
    }


    /**
     * Every bucket starts with room for 4 entries, and insert() doubles it when full. Any array
     * already in the slot is replaced.
     */
    private final void insertInitial(int idx, short key,
                                     byte val) {
        // insert very first element for slot at idx.
        _key_table[idx] = new short[4];
        _key_table[idx][0] = key;
        _value_table[idx] = new byte[4];
        _value_table[idx][0] = val;
        _len[idx] = 1;
    }

    /**
     * Allocate a table of the given capacity and set the threshold accordingly.
     * @param newCapacity must be a power of two
     */
    private final void resize(int newCapacity) {
        int oldCapacity = _value_table.length;
        // At MAXIMUM_CAPACITY the table stays as it is and threshold becomes Integer.MAX_VALUE, so
        // put() no longer triggers growth.
        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        int len[] = _len;
        short[][] old_key_table = _key_table;
        _len = new int[newCapacity];
        _key_table = new short[newCapacity][];

        byte[][] old_value_table = _value_table;
        _value_table = new byte[newCapacity][];

        for (int idx = old_key_table.length - 1; idx >= 0; idx--) {
            if (len[idx] == 0) continue;
            int num = len[idx];
            // Every entry is rehashed, because one old bucket spreads over several new buckets.
            for (int k = num-1; k >= 0; k--) {
                short key = old_key_table[idx][k];
                int hash = hash(key);
                int i = indexFor(hash, newCapacity);
                if (_key_table[i] == null) {
                    insertInitial(i, key, old_value_table[idx][k]);
                } else {
                    // collision occurs
                    insert(i, key, old_value_table[idx][k]);
                }
            }

            // Old slot idx is never read again, because the loop runs downward. Its arrays are
            // parked at idx>>>1 as spare storage if that slot is still null. _len there stays 0,
            // so their stale contents are ignored, and later inserts write into them.
            int new_idx = idx >>> 1;
            if (_key_table[new_idx] == null) {
                // the old table unit is usable
                _key_table[new_idx] = old_key_table[idx];
                _value_table[new_idx] = old_value_table[idx];
            }
        }
        threshold = (int)(newCapacity * loadFactor);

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
     * Returns index for hash code h.
     */
    private static final int indexFor(int h, int length) {
        // length must be a power of two. The mask keeps the low bits, e.g. h & 15 for 16 buckets.
        return h & (length-1);
    }

    /**
     * Returns the value keyed by <tt>key</tt>.
     * Returns <tt>no_entry_value()</tt> if the <tt>key</tt> is not
     * found.
     *
     * @param key the key of the ShortByteEntry
     * @return the value keyed by <tt>key</tt>
     */
    @Override
    public byte get(short key) {
        int i = indexFor(hash(key), _value_table.length);
        // _len[i] == 0 also covers a null bucket, so the arrays are never indexed when null.
        if (_len[i] == 0) {
            return  _no_entry_value;
        }
        // search key one by one
        for (int idx = _len[i] - 1; idx >= 0; idx--) {
            if (_key_table[i][idx] == key) {
                return _value_table[i][idx];
            }
        }
        return _no_entry_value;
    }

    /**
     * Returns the value keyed by <tt>key</tt>.
     * Returns <tt>defaultValue</tt> if the <tt>key</tt> is not
     * found.
     *
     * @param key the key of the ShortByteEntry
     * @param defaultValue the default value to return if key is not in map.
     * @return the value keyed by <tt>key</tt>
     */
    @Override
    public byte get(short key, byte defaultValue) {
        int i = indexFor(hash(key), _value_table.length);
        if (_len[i] == 0) {
            return  defaultValue;
        }
        // search key one by one
        for (int idx = _len[i] - 1; idx >= 0; idx--) {
            if (_key_table[i][idx] == key) {
                return _value_table[i][idx];
            }
        }
        return defaultValue;
    }


    private final void insert(int i, short key, byte value) {
        // Increase _len[i] by 1
        int num_entries = _len[i];
        // A full bucket doubles in size: 4 -> 8 -> 16 slots.
        if (num_entries == _key_table[i].length) {
            // num_entries reaches capacity, shallow two times of slots for use.
            int new_num_entries = num_entries << 1;

            short[] old_keys = _key_table[i];
            short[] keys = new short[new_num_entries];
            System.arraycopy(old_keys, 0, keys, 0, num_entries);
            keys[num_entries] = key;

            byte[] old_vals = _value_table[i];
            byte[] val = new byte[new_num_entries];
            System.arraycopy(old_vals, 0, val, 0, num_entries);
            val[num_entries] = value;

            _key_table[i] = keys;
            _value_table[i] = val;
            _len[i]++;

            // The replaced arrays are parked at i>>>1 if that slot is null, to serve there as
            // spare storage with _len 0.
            int new_i = i >>> 1;
            if (_key_table[new_i] == null) {
                _key_table[new_i] = old_keys;
                _value_table[new_i] = old_vals;
            }
        } else {
            // needn't increase slot
            _key_table[i][num_entries] = key;
            _value_table[i][num_entries] = value;
            _len[i]++;
        }
    }


    /**
     * Associates the specified value with the specified key.
     *
     * @param key the key of the ShortByteEntry
     * @return the value previously associated with the specified
     *         <tt>key</tt> or <tt>no_entry_value()</tt> if there was no mapping
     *         for <tt>key</tt>.
     */
    @Override
    public byte put(short key, byte value) {
        int i = indexFor(hash(key), _key_table.length);
        if (_key_table[i] == null) {
            // empty slot
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);
                i = indexFor(hash(key), _key_table.length);
                if (_key_table[i] != null) {
                    insert(i, key, value);
                    modCount++;
                    size++;
                    return _no_entry_value;
                }
            }
            // insert element at i
            insertInitial(i, key, value);
            modCount++;
            size++;
            return _no_entry_value;
        } else {
            // linear search for entry with same key. Replace that
            // entry if found.
            int idx;
            // A non-null bucket may be empty. The loop then finds nothing and the entry is
            // appended.
            for (idx = _len[i] - 1; idx >= 0; idx--) {
                if (_key_table[i][idx] == key) {
                    // Storing an equal value does not count as a modification, so open iterators
                    // stay valid.
                    if (_value_table[i][idx] == value) {
                        return value;
                    }
                    byte old_val = _value_table[i][idx];
                    _value_table[i][idx] = value;
                    modCount++;
                    return old_val;  // Replace old value
                }
            }
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);
                i = indexFor(hash(key), _key_table.length);
                if (_key_table[i] == null) {
                    // empty slot
                    insertInitial(i, key, value);

                    modCount++;
                    size++;
                    return _no_entry_value;
                }
            }
            // not found, increase map size.
            insert(i, key, value);
            modCount++;
            size++;
            return _no_entry_value;
        }
    }

    /**
     * Removes the mapping for the key <tt>key</tt> if such a mapping
     * exists.
     *
     * @param key the key of the ShortByteEntry
     * @return the value previously associated with
     * <tt>key</tt>, or <tt>no_entry_value()</tt> if there was no mapping
     * for <tt>key</tt>.  (A <tt>no_entry_value()</tt> return can also indicate
     * that the map previously associated <tt>no_entry_value()</tt> with
     * <tt>key</tt>.)
     */
    @Override
    public byte remove(short key) {
        int i = indexFor(hash(key), _key_table.length);
        if (_len[i] == 0) {
            return  _no_entry_value;
        }
        int end = _len[i] - 1;
        // search key one by one
        for (int idx = end; idx >= 0; idx--) {
            if (_key_table[i][idx] == key) {
                // found this key
                byte old_val = _value_table[i][idx];
                // Moving the last entry into the gap keeps entries packed at 0.._len-1. The bucket
                // array is not shrunk.
                if (idx != end) {
                    // not the end one, replace it with the end one
                    _value_table[i][idx] = _value_table[i][end];
                    _key_table[i][idx] = _key_table[i][end];
                }
                // else it is end entry itself, just decrement its length counter
                _len[i]--;  // end entry is removed.

                modCount++;
                size--;
                return old_val;
            }
        }
        // cannot find the entry.
        return _no_entry_value;
    }

    /**
     * Copies all of the mappings from the given map to this hashtable.
     * It's pretty slow.
     *
     * @param map mappings to be stored in this map
     * @throws NullPointerException if parameter <tt>map</tt> is null.
     */
    @Override
    public void putAll(ShortByteMap map) {
        // Each pair goes through put(), so hashing, resizing and replacement of existing keys
        // apply per entry.
        map.foreach(new ShortByteWalker() {
                @Override
                public boolean walk(short key, byte value) {
                    ShortByteHashMap.this.put(key, value);
                    return true;
                }
            });
    }

    /**
     * Removes all of the mappings from this map (optional operation).
     * The map will be empty after this call returns.
     */
    @Override
    public void clear() {
        // remove every element one by one.
        for (int idx = _value_table.length - 1; idx >= 0; idx--) {
            // reset fill counter
            _len[idx] = 0;
            // keep _key_table entris
        }
        // Only the fill counters are reset; the capacity and bucket arrays are kept for reuse.
        size = 0;
        modCount++;
    }

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * key.
     *
     * @param key key whose presence in this Map is to be tested
     *
     * @return <tt>true</tt> if this map contains a mapping for the specified
     * key.
     */
    @Override
    public boolean containsKey(short key) {
        int i = indexFor(hash(key), _key_table.length);
        if (_len[i] == 0) {
            // empty slot
            return false;
        }
        for (int idx = _len[i] - 1; idx >= 0; idx--) {
            if (_key_table[i][idx] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     *
     * @param value value whose presence in this Map is to be tested
     *
     * @return <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     */
    @Override
    public boolean containsValue(byte value) {
        for (int idx = _value_table.length - 1; idx >= 0; idx--) {
            if (_len[idx] == 0) {
                continue;
            }
            for (int idx_idx = _len[idx] - 1; idx_idx >= 0; idx_idx--) {
                if (_value_table[idx][idx_idx] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Do a complete search to call the <tt>walk()</tt> method of  <tt>walker</tt>
     * object with each short and byte pairs. Stop if any call
     * returns false by itself or by hitting exceptions. This method
     * is much faster because it needn't calculate hash code of the
     * key and needn't search the key at all.
     *
     * @param walker ShortByteWalker instance in charge of handling every
     *               short and byte pairs.
     * @return true if loop is completed, false if was stopped
     * prematurely.
     */
    @Override
    public boolean foreach(ShortByteWalker walker) {
        if (size == 0) {
            // empty map
            return true;
        }
        // Buckets are visited from the highest index down and entries from last to first, so the
        // order follows the hash layout, not insertion order.
        for (int n = _key_table.length-1; n >= 0; n--) {
            if (_len[n] == 0) continue;
            for (int idx = _len[n] - 1; idx >= 0; idx--) {
                if (!walker.walk(_key_table[n][idx],
                                 _value_table[n][idx])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ShortList cloneKeys() {
        // The list is presized to size, so adding the keys never grows it.
        ShortArrayList kl = new ShortArrayList(size);
        if (size == 0) {
            // empty map
            return kl;
        }
        for (int n = _key_table.length-1; n >= 0; n--) {
            if (_len[n] == 0) continue;
            for (int idx = _len[n] - 1; idx >= 0; idx--) {
                kl.add(_key_table[n][idx]);
            }
        }
        return kl;
    }

    @Override
    public ByteList cloneValues() {
        ByteArrayList vl = new ByteArrayList(size);
        if (size == 0) {
            // empty map
            return vl;
        }
        for (int n = _value_table.length-1; n >= 0; n--) {
            if (_len[n] == 0) continue;
            for (int idx = _len[n] - 1; idx >= 0; idx--) {
                vl.add(_value_table[n][idx]);
            }
        }
        return vl;
    }

    @Override
    public ShortByteIterator iterator() {
        return new InternalIterator();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        foreach(new brivetix.collection.ShortByteWalker() {
                @Override
                public boolean walk(short key, byte value) {
                    sb.append(key + " : " + value + "\n");
                    return true;
                }
            });
        return sb.toString();
    }

    /**
     * Internal Iterator class.
     */
    protected class InternalIterator implements ShortByteIterator {
        /**
         * hashIndex starts one past the last bucket and pos at -1, so the first next() searches
         * downward for a non-empty bucket. A change to the map after creation, including a resize,
         * is caught by the modCount check.
         */
        protected int modCount = ShortByteHashMap.this.modCount;
        protected boolean _found;
        protected int hashIndex = ShortByteHashMap.this._key_table.length;
        protected int pos = -1;

        @Override
        public boolean next() {
            _found = false;
            if (ShortByteHashMap.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            // Steps down within the current bucket before moving on to a lower bucket.
            if (pos > 0) {
                pos--;
                _found = true;
                return true;
            }
            while(--hashIndex >= 0) {
                if (ShortByteHashMap.this._len[hashIndex] == 0) {
                    continue;
                }
                pos = ShortByteHashMap.this._len[hashIndex] - 1;
                if (pos != -1) {
                    _found = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Can be called concurrently.
         * shortByteMap.remove() will lead
         * to throwing ConcurrentModficationException.
         */
        @Override
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }
            if (ShortByteHashMap.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            assert hashIndex >= 0;
            _found = false;
            // Keeps the iterator's modCount equal to the map's, so iteration can continue after
            // its own removal.
            modCount = ++ShortByteHashMap.this.modCount;
            // remove entry at pos in _key_table
            int end = --ShortByteHashMap.this._len[hashIndex];
            if (end != pos) {
                // not the end one entry, replace it with the end one
                ShortByteHashMap.this._value_table[hashIndex][pos] = ShortByteHashMap.this._value_table[hashIndex][end];
                ShortByteHashMap.this._key_table[hashIndex][pos] = ShortByteHashMap.this._key_table[hashIndex][end];
            }
            ShortByteHashMap.this.size--;
        }

        @Override
        public short key() {
            if (!_found) {
                throw new IllegalStateException();
            }
            return ShortByteHashMap.this._key_table[hashIndex][pos];
        }

        @Override
        public byte value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            return ShortByteHashMap.this._value_table[hashIndex][pos];
        }

    }
}
