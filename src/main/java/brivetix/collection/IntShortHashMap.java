/*
 * Maps int keys to short values with separate chaining. Each bucket index owns a pair of parallel
 * arrays, one for keys and one for values, plus a count in _len that says how many leading slots
 * are live. Lookups, put and remove hash the key, mask it to a bucket with indexFor, then scan
 * that bucket's live slots from the end. When size + 1 reaches threshold, put doubles the table
 * and rehashes every live entry. Each change bumps modCount, which InternalIterator compares
 * against its snapshot to catch changes made outside it.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class IntShortHashMap implements IntShortMap
{
	static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    protected int size = 0;
    /**
     * Counts changes. It is volatile, so a thread reading it sees the latest write.
     */
    protected volatile int modCount = 0;
    /**
     * _len[i] is the number of live entries in bucket i. Slots at or past it in the bucket arrays
     * are ignored, so clear and remove only lower it.
     */
    protected int[] _len;
    /**
     * _key_table[i][j] and _value_table[i][j] together form one entry. A slot stays null until its
     * first insert.
     */
    protected int[][] _key_table;
    protected short[][] _value_table;

    /**
     * Size at which put grows the table: capacity times load factor, e.g. 16 * 0.75 = 12.
     */
    protected int threshold;
    protected final float loadFactor;
    protected final short _no_entry_value;

    public final int getModCount() { return modCount; }

    /**
     * Sets only the load factor and the no-entry value, leaving the tables and threshold
     * unallocated. Unlike the public constructors, it does not check the no-entry value.
     */
    protected IntShortHashMap (float loadFactor, short noEntryValue) {
        this.loadFactor = loadFactor;
        this._no_entry_value = noEntryValue;
    }

    public IntShortHashMap (int initialCapacity, float loadFactor, short no_entry_value)
    {
    	// The no-entry value must be zero or negative. Short.MIN_VALUE is the one the no-argument
    	// constructor passes.
    	if (no_entry_value > 0) {
    		throw new RuntimeException("invalid no entry value");
    	}     

        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " +
                    initialCapacity);
        }

        // Capacities above 2^30 are clamped rather than rejected.
        if (initialCapacity > MAXIMUM_CAPACITY) {
            initialCapacity = MAXIMUM_CAPACITY;
        }

        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " +
                    loadFactor);
        }

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        while (capacity < initialCapacity) capacity <<= 1;

        this.loadFactor = loadFactor;
        // e.g. initialCapacity 20 rounds up to 32, giving threshold 24 at load factor 0.75.
        threshold = (int)(capacity * loadFactor);

        _len = new int[capacity];
        _key_table = new int[capacity][];
        _value_table = new short[capacity][];

        _no_entry_value = no_entry_value;
    }

    public IntShortHashMap(int initialCapacity, short no_entry_value) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
    }

    /**
     * Applies the same check and setup as the three-argument constructor with capacity 16 and load
     * factor 0.75, written out rather than delegated.
     */
    public IntShortHashMap(short no_entry_value)  {

        if (no_entry_value > 0) {
    		throw new RuntimeException("invalid no entry value");
    	}     

        loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _key_table = new int[DEFAULT_INITIAL_CAPACITY][];
        _value_table = new short[DEFAULT_INITIAL_CAPACITY][];

        _no_entry_value = no_entry_value;
    }

    public IntShortHashMap() {
        this(Short.MIN_VALUE);
    }

    /**
     * Sizes the table so the copied entries stay under the threshold. For example, 20 entries give
     * 20 / 0.75 = 26, plus 1 is 27, rounded up to 32 with threshold 24. The source's no-entry
     * value is kept.
     */
    public IntShortHashMap(IntShortMap map) {
        this(Math.max(((int) (map.size() / DEFAULT_LOAD_FACTOR)) + 1,
                DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR,
                map.no_entry_value());
        // size is set once here because insertInitial and insert do not update it.
        size = map.size();

        // Entries go straight into buckets without going through put, so there is no duplicate-key
        // check and no resize.
        IntShortIterator i = map.iterator();
        int capacity = _key_table.length;
        while (i.next()) {
            final int key = i.key();
            int idx = indexFor(hash(key), capacity);
            if (_key_table[idx] == null) {
                insertInitial(idx, i.key(), i.value());
            } else {
                insert(idx, i.key(), i.value());
            }
        }
    }

    private static int hash(int h) {
        // Mixes the bits of the key so that the low bits used for indexing spread well.
        h += (h <<  15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h <<   3);
        h ^= (h >>>  6);
        h += (h <<   2) + (h << 14);
        return h ^ (h >>> 16);
    }

    public short no_entry_value() {
		return _no_entry_value;
	}

    /**
     * Starts a bucket with room for four entries and one live slot. It replaces any arrays already
     * at idx, so callers use it only when the slot is null.
     */
    private final void insertInitial(int idx, int key, short value) {
        _key_table[idx] = new int[4];
        _key_table[idx][0] = key;
        _value_table[idx] = new short[4];
        _value_table[idx][0] = value;
        _len[idx] = 1;
    }

    /**
     * Rebuilds the table at newCapacity by reinserting every live entry. Once the table already
     * has 2^30 slots, it only raises threshold to Integer.MAX_VALUE, so put stops trying to grow.
     */
    private final void resize(final int newCapacity) {
        if (_value_table.length == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        
        final int[] oldLen = _len;
        _len = new int[newCapacity];
        
        final int[][] oldKeyTable = _key_table;
        _key_table = new int[newCapacity][];
        
        final short[][] oldValueTable = _value_table;
        _value_table = new short[newCapacity][];
        
        for (int i = oldKeyTable.length - 1; i >= 0; i--)
        {
            if (oldLen[i] != 0) {
                for (int j = oldLen[i] - 1; j >=0; j--) {
                    int h = oldKeyTable[i][j];
                    int idx = indexFor(hash(h), newCapacity);
                    if (_key_table[idx] == null) {
                        insertInitial(idx, h, oldValueTable[i][j]);
                    } else {
                        insert(idx, h, oldValueTable[i][j]);
                    }
                }

                int idx = i >>> 1;
                if (_key_table[idx] == null) {
                    _key_table[idx] = oldKeyTable[i];
                    _value_table[idx] = oldValueTable[i];
                }
            }
        }

        // threshold is recomputed from the new capacity, and modCount is bumped so open iterators
        // fail on their next call.
        threshold = (int)(newCapacity * loadFactor);
        modCount++;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
    
    /**
     * Works only because every capacity is a power of two: with 16 slots, h & 15 keeps the low
     * four bits.
     */
    private static final int indexFor(int h, int length) {
        return h & (length - 1);
    }
    
    /**
     * Returns the no-entry value for a missing key, so a stored value equal to it can't be told
     * apart from absence without containsKey.
     */
    public short get(int key)
	{
		int idx = indexFor(hash(key), _value_table.length);
        if (_len[idx] == 0) return _no_entry_value;
        for (int i = _len[idx] - 1; i >= 0; i--) {
            if (_key_table[idx][i] == key) {
                return _value_table[idx][i];
            }
        }
        
        return _no_entry_value;
	}

	/**
	 * Same lookup as get(int), but with a caller-chosen fallback.
	 */
	public short get(int key, short defaultValue) 
	{
		int idx = indexFor(hash(key), _value_table.length);
        if (_len[idx] == 0) {
        	return defaultValue;
        }
            
        for (int i = _len[idx] - 1; i >= 0; i--) {
            if (_key_table[idx][i] == key) {
                return _value_table[idx][i];
            }
        }
        
        return defaultValue;
	}

    /**
     * Appends to a non-null bucket. When the live count equals the bucket's length, keys and
     * values are copied into arrays twice as long, e.g. a full 4-slot bucket becomes 8 with the
     * new entry at index 4.
     */
    private final void insert(int idx, int key, short value) {
        int len = _len[idx];
        if (len == _key_table[idx].length) {
            int newLen = len << 1;
            int[] newKeyBucket = new int [newLen];
            int[] oldKeyBucket = _key_table[idx];
            System.arraycopy(oldKeyBucket, 0, newKeyBucket, 0, len);
            newKeyBucket [len] = key;
            short[] newValueBucket = new short[newLen];
            short[] oldValueBucket = _value_table[idx];
            System.arraycopy(oldValueBucket, 0, newValueBucket, 0, len);
            newValueBucket [len] = value;
            _key_table[idx] = newKeyBucket;
            _value_table[idx] = newValueBucket;
            _len[idx]++;
            
            int i = idx >>> 1;
            if (_key_table[i] == null) {
                _key_table[i] = oldKeyBucket;
                _value_table[i] = oldValueBucket;
            }
        } else {
            _key_table[idx][len] = key;
            _value_table[idx][len] = value;
            _len[idx]++;
        }
    }

    /**
     * Returns the no-entry value when the key was new, and the previous value when it replaced
     * one. A new key triggers a resize when size + 1 reaches threshold, e.g. at the 12th entry of
     * a default 16-slot map; the slot index is then recomputed against the larger table.
     */
    public short put(int key, short value) {
        int idx = indexFor(hash (key), _key_table.length);
        // A null slot means the key cannot be present, so the scan is skipped.
        if (_key_table[idx] == null) {
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);

                idx = indexFor(hash(key), _key_table.length);
                // After doubling, the key's new slot may already hold entries, so the key must be
                // appended rather than starting a fresh bucket.
                if (_key_table[idx] != null) {
                    insert(idx, key, value);
                    modCount++;
                    size++;
                    return _no_entry_value;
                }
            }

            insertInitial (idx, key, value);
            modCount++;
            size++;
            return _no_entry_value;
        }

        for (int i = _len[idx] - 1; i >= 0; i--) {
            if (_key_table[idx][i] == key) {
            	// Storing the same value again changes nothing, so modCount is left alone and open
            	// iterators keep working.
            	if (_value_table[idx][i] == value) {
            		return value;
            	} else {
            		short oldValue = _value_table[idx][i];
	                _value_table[idx][i] = value;
		        	modCount++;
		            return oldValue;
            	}
            }
        }
        
        if (size + 1 >= threshold) {
            resize(_key_table.length << 1);

            idx = indexFor(hash(key), _key_table.length);
            if (_key_table[idx] == null) {
                insertInitial(idx, key, value);
                modCount++;
                size++;
                return _no_entry_value;
            }
        }
        
        insert(idx, key, value);
        modCount++;
        size++;
        return _no_entry_value;
    }

	/**
	 * Fills the freed slot with the bucket's last live entry and shrinks the count. Buckets stay
	 * packed but their order changes. Returns the no-entry value if the key is absent.
	 */
	public short remove(int key) 
	{
		int idx = indexFor(hash (key), _key_table.length);
        if (_len[idx] == 0) { 
        	return _no_entry_value; 
       	}

        final int last = _len[idx] - 1;

        for (int i = last; i >= 0; i--) {
            if (_key_table[idx][i] == key) {
                final short oldValue = _value_table[idx][i];
            
                if (i != last) { // we're not removing the last element...
                    _value_table[idx][i] = _value_table[idx][last];
                    _key_table[idx][i] = _key_table[idx][last];
                }
            
                _len[idx]--;
                modCount++;
                size--;

                return oldValue;
            }
        }
        
        return _no_entry_value;
	}
	
	/**
	 * Goes through put for each pair, so resizing and replacement follow the usual rules. The
	 * walker always returns true so that every entry is visited.
	 */
	public void putAll(final IntShortMap map) 
	{
		map.foreach(new IntShortWalker() {

			public boolean walk(int key, short value) {
				put(key, value);
				return true;
			}
			
		});
	}

	/**
	 * Only zeroes the live counts; bucket arrays and table capacity are kept for reuse.
	 */
	public void clear() 
	{
		for (int i = _value_table.length - 1;  i >= 0; i--) _len[i] = 0;
        size = 0;
        ++modCount;        
	}

    public boolean containsKey(int key)
    {
        int idx = indexFor(hash (key), _key_table.length);
        if (_len[idx] == 0) {
            return false;
        }

        for (int i = _len[idx] - 1; i >= 0; i--) {
            if (_key_table[idx][i] == key) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Scans every slot of the table, so the cost grows with capacity, not only with size.
     */
    public boolean containsValue(short value) 
    {
        int i = _value_table.length - 1;

        for ( ; i >= 0 ; i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i] - 1; j >= 0; j--) {
                if (_value_table[i][j] == value) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Visits slots from the highest index down, and each bucket from its last entry down. It
	 * returns false as soon as the walker returns false.
	 */
	public boolean foreach(IntShortWalker walker) 
	{
		if (size == 0) { 
			return true; 
        }

        int i = _key_table.length - 1;
        for ( ; i >= 0 ; i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i] - 1; j >= 0; j--) {
                if (! walker.walk(_key_table[i][j], _value_table[i][j])) {
                    return false;
                }
            }
        }

        return true;
	}

	/**
	 * Keys come out in the same slot-descending order as foreach and iterator.
	 */
	public IntList cloneKeys() 
	{
		IntArrayList list = new IntArrayList(size);
		
        if (size == 0) {
            return list;
        }

        int i = _key_table.length - 1;
        for ( ; i >= 0 ; i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i] - 1; j >= 0; j--) {
                list.add(_key_table[i][j]);
            }
        }
        
	    return list;
	}

	/**
	 * Values are listed in the same order as cloneKeys, so index k of each list belongs to the
	 * same entry.
	 */
	public ShortList cloneValues() 
	{
		ShortArrayList list = new ShortArrayList(size);

        if (size == 0) {
        	return list; 
        }

        int i = _value_table.length - 1;
        for ( ; i >= 0 ; i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i] - 1; j >= 0; j--) {
                list.add(_value_table[i][j]);
            }
        }

        return list;
	}

	public IntShortIterator iterator() 
	{
		return new InternalIterator();
	}

	 /**
	  * Produces one line per entry, written as key : value.
	  */
	 public String toString() {
        final StringBuilder sb = new StringBuilder ();

		foreach(new IntShortWalker() {

			public boolean walk(int key, short value) {
				sb.append(key + " : " + value + "\n");
				return true;
			}
			
		});

        return sb.toString();
    }

    /**
     * Walks buckets from the highest index down, and each bucket from its last live slot down.
     * hashIndex and pos point at the current entry. modCount holds the map's count from when the
     * iterator was made or last removed through.
     */
    protected class InternalIterator implements IntShortIterator
    {
        protected int modCount;
    	protected boolean _found;
        protected int hashIndex;
        protected int pos;

        protected InternalIterator() {
            modCount = getModCount();
            hashIndex = _key_table.length;
            pos = -1;
        }

        public boolean next() {
            _found = false;

            if (getModCount() != modCount) {
                throw new ConcurrentModificationException();
            }

            // pos counts down within the current bucket. At 0 the bucket is done, and the search
            // moves to the next lower non-empty slot.
            if (pos > 0) {
                pos--;
            	_found = true;
            	return true;
            }

            hashIndex--;
            while (hashIndex >= 0) {
                if (_len[hashIndex] == 0) {
                    hashIndex--;
                    continue;
                }

                pos = _len[hashIndex] - 1;
                if (pos == -1) {
                    hashIndex--;
                    continue;
                }
            
                _found = true;
                return true;
            }

            return false;
        }

        /**
         * Moves the bucket's last live entry into the current position. Iteration runs from the
         * end down, so that entry was already visited, and the next call to next moves on to pos -
         * 1.
         */
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }

            if (getModCount() != modCount) {
                throw new ConcurrentModificationException();
            }

            assert hashIndex >= 0;

            _found = false;

            final int last = --_len[hashIndex];
            if (last != pos) { // we're not removing the last element...
                _value_table[hashIndex][pos] = _value_table[hashIndex][last];
                _key_table[hashIndex][pos] = _key_table[hashIndex][last];
            }

            size--;
            // Syncing the snapshot with the map's bumped count keeps this iterator valid while
            // other iterators become stale.
            modCount = ++IntShortHashMap.this.modCount;
        }

        /**
         * Valid only after next returned true and before remove.
         */
        public int key() {
            if (!_found) {
            	throw new IllegalStateException();
            }
            return _key_table[hashIndex][pos];
        }

        public short value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            return _value_table[hashIndex][pos];
        }
    }

}
