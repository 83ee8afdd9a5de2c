package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * Each bucket is a pair of parallel long arrays, one for keys and one for values. _len holds how
 * many slots are in use, so a bucket array can be longer than its contents, or non-null while
 * empty.
 */
public class LongLongHashMap implements LongLongMap {
	 static final int DEFAULT_INITIAL_CAPACITY = 16;
	 static final int MAXIMUM_CAPACITY = 1 << 30; // must be a power of two <= 1<<30
	 static final float DEFAULT_LOAD_FACTOR = 0.75f; // load factor by default each bucket should have how many nodes (higher means fewer resizing and less memory waste)
	 /**
	  * A put that would bring size up to threshold first doubles the table; with the defaults that
	  * is 16 * 0.75 = 12.
	  */
	 protected int threshold;
	 final protected float loadFactor; 
	 protected int size = 0;
	 protected volatile int modCount = 0; // volatile: thread sees latest value
	 public final int getModCount() { // allows systems to detect undesirable behaviour   
         return modCount;
     }
	 /**
	  * Entry count per bucket; slots at or past _len[i] are stale and are never read.
	  */
	 protected int[] _len;
	 protected long[][] _key_table;
	 protected long[][] _value_table;
	 /**
	  * Always zero or negative, because the public constructors throw on a positive value.
	  */
	 final protected long _no_entry_value;

	 /**
	  * Leaves threshold and the tables unset, so a subclass must allocate them before any call.
	  */
	 protected LongLongHashMap(float p_load_factor, long no_entry_value) { // for subclasses
		loadFactor = p_load_factor;
		_no_entry_value = no_entry_value;
	 }
	 
	public LongLongHashMap(int capacity, float p_load_factor, long no_entry_value) {
		 // Capacity is rounded up to a power of two, e.g. 20 becomes 32 with threshold 24.
		 // Capacity 0 gives one bucket and threshold 0, so the first put doubles the table.
		 if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
         if (capacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
         if (capacity > MAXIMUM_CAPACITY)	capacity = MAXIMUM_CAPACITY;
         if (p_load_factor <= 0 || Float.isNaN(p_load_factor))	throw new IllegalArgumentException("Illegal load factor: " + p_load_factor);
         
         // Find a power of 2 >= initial_capacity. 
         // The power of two is more efficient when searching for an index. 
         // We also want the hash number to be spread evenly between different indexes. 
         // If a poor hash function is used the hash may has a small variance.
         int initial_capacity = 1;
         while (initial_capacity < capacity)	initial_capacity <<= 1;
        
         loadFactor = p_load_factor;
         threshold = (int)(initial_capacity * p_load_factor); // number of entries which being hit will trigger doubling of capacity
         
         _len = new int[initial_capacity];
         _key_table = new long[initial_capacity][];
         _value_table = new long[initial_capacity][];
         _no_entry_value = no_entry_value;
	 }
	
	 public LongLongHashMap(int capacity, long no_entry_value) { // default load factor 0.75
         this(capacity, DEFAULT_LOAD_FACTOR, no_entry_value);
     }


	 public LongLongHashMap(long no_entry_value) {
		 if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
		 loadFactor = DEFAULT_LOAD_FACTOR;
		 threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
         _len = new int[DEFAULT_INITIAL_CAPACITY];
         _key_table = new long[DEFAULT_INITIAL_CAPACITY][];
         _value_table = new long[DEFAULT_INITIAL_CAPACITY][];
         _no_entry_value = no_entry_value;
	 }

	 public LongLongHashMap() {
		 // Long.MIN_VALUE is the default marker for an absent key.
		 this(Long.MIN_VALUE);
	 }

     public LongLongHashMap(LongLongMap m) {
         // Sized so the copy never reaches threshold: 12 entries give 12/0.75+1 = 17, so a table
         // of 32 and threshold 24. Entries are placed directly, not through put, so modCount stays
         // 0.
         this(Math.max((int) (m.size()/DEFAULT_LOAD_FACTOR) + 1, 
                 DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, m.no_entry_value());
         size = m.size();
         LongLongIterator it = m.iterator();
         int len = _key_table.length;
         while (it.next()) {
         	final long key = it.key();
         	final int hash = hash(key);
        	final int indx = indexFor(hash, len);
        	if (_key_table[indx] == null) // insert directly 
        		insertInitial(indx, key, it.value()); 
        	else
        		insert(indx, key, it.value());
        }
    }
    

    // Applies a supplemental hash function to a given hash code, which
    // defends against poor quality hash functions.  This is critical
    // because this map uses power-of-two length hash tables, that
    // otherwise encounter collisions for hash codes that do not differ
    // in lower bits.
    private static int hash(long l) {
    	// Only the low 32 bits of the key are hashed, so 1L and (1L << 32) + 1 always land in the
    	// same bucket.
    	int h = (int)l;
    	h += (h << 15) ^ 0xffffcd7d;
    	h ^= (h >>> 10);
    	h += (h << 3);
    	h ^= (h >>> 6);
    	h += (h << 2) + (h << 14);
    	return h ^ (h >>> 16);
    }
    
    public long no_entry_value() { return _no_entry_value; }
    
    private final void insertInitial(final int indx, final long key, final long value) {
    		// A new bucket has room for 4 pairs before insert has to grow it.
    		_key_table[indx] = new long[4];
    		_key_table[indx][0] = key;
    		_value_table[indx] = new long[4];
    		_value_table[indx][0] = value;
    		_len[indx] = 1;
    }

    /**
     * Rehashes the contents of this map into a new array with a
     * larger capacity.  This method is called automatically when the
     * number of keys in this map reaches its threshold.
     *
     * @param new_capacity the new capacity, MUST be a power of two.
     */
    private final void resize(final int new_capacity) {
        // At the maximum size the table stops growing; a threshold of Integer.MAX_VALUE stops put
        // from asking again.
        if (_value_table.length == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        final int [] len = _len;
        final long[][] old_key_table = _key_table; 
        final long[][] old_value_table = _value_table; 
        _len = new int[new_capacity];
        _key_table = new long[new_capacity][];
        _value_table = new long[new_capacity][];
        
        for (int i = old_key_table.length-1; i >= 0 ; --i) {
        	if (len[i] == 0) continue;
        	for (int j = len[i]-1; j >= 0; --j) {
	            final long key = old_key_table[i][j];
	            final int hash = hash(key);
	            int indx = indexFor(hash, new_capacity);
	            if (_key_table[indx] == null) insertInitial(indx, key, old_value_table[i][j]);
	            else insert(indx, key, old_value_table[i][j]);
        	}
        	// Bucket i has been fully copied, so its arrays can be parked at the still-empty new
        	// slot i>>>1 with _len 0. A later insert there reuses them instead of allocating.
        	int parent = i >>> 1;
        	if (_key_table[parent] == null) { // it is safe to move up the old table
        		_key_table[parent] = old_key_table[i];
        		_value_table[parent] = old_value_table[i];
        	}
        }

        threshold = (int)(new_capacity * loadFactor);
        // Resizing bumps modCount, so any open iterator fails on its next call.
        ++modCount;
    }

	public int size() {
		return size; 
	}

	public boolean isEmpty() {
		return size == 0;
	}

    /**
     * Returns index for hash code h.
     */
    private static final int indexFor(final int h, final int l) {
    	// Length of the table must be a power of 2, so the mask keeps the low bits of the hash.
    	return h & (l-1);
    }
    
    /**
     * Returns the value to which the specified key is mapped,
     * or <code>no_entry_value</code> if this map contains no mapping for the key.
     *
     * <p>More formally, if this map contains a mapping
     * from a key 
     * to a value <code>v</code> such that
     * <code>key==k</code>,
     * then this method returns <code>v</code>; otherwise
     * it returns <code>no_entry_value</code>.  (There can be at most one such
     * mapping.)
     *
     * <p>A return value of <code>no_entry_value</code> does not <i>necessarily</i>
     * indicate that the map contains no mapping for the key; it's also
     * possible that the map explicitly maps the key to <code>no_entry_value</code>.
     * The <code>containsKey</code> operation may be used to
     * distinguish these two cases.
     */
    public long get(final long key) {
        final int hash = hash(key);
        int indx = indexFor(hash, _value_table.length);
        // Buckets are tested by _len rather than null, because an array can be present while
        // holding nothing.
        if (_len[indx] == 0) return _no_entry_value;
        for (int i = _len[indx]-1; i >= 0; --i) 
            if (_key_table[indx][i] == key)  return _value_table[indx][i];
        return _no_entry_value;
    }

	public long get(final long key, long default_value) {
        final int hash = hash(key);
        int indx = indexFor(hash, _value_table.length);
        if (_len[indx] == 0) return default_value;
        for (int i = _len[indx]-1; i >= 0; --i) 
            if (_key_table[indx][i] == key)  return _value_table[indx][i];
        return default_value;
	}
	
    /**
     * Appends a new entry with the specified key and value to the
     * specified bucket, growing the bucket if it is full.
     */
    private final void insert(final int indx, final long key, final long new_value) {
    	final int old_len = _len[indx];
    	// A full bucket doubles its capacity, 4, 8, 16 and so on, and the new pair goes at
    	// old_len.
    	if (old_len == _key_table[indx].length) { // bucket is full - must grow it
    		final int new_len = old_len << 1; // * 2
    		// key table
        	final long[] old_key_list = _key_table[indx];
    		final long[] new_key_list = new long[new_len];
    		System.arraycopy(old_key_list, 0, new_key_list, 0, old_len);
    		new_key_list[old_len] = key;
    		final long[] old_value_list = _value_table[indx];
    		final long[] new_value_list = new long[new_len];
    		System.arraycopy(old_value_list, 0, new_value_list, 0, old_len);
    		new_value_list[old_len] = new_value;
    		_key_table[indx] = new_key_list;
    		_value_table[indx] = new_value_list;
    		_len[indx]++;
    		
    		// The replaced array is parked at indx>>>1 if that slot has no array, the same reuse
    		// that resize does.
    		int parent = indx >>> 1;
    		if (_key_table[parent] == null) { // move up the old table
    			_key_table[parent] = old_key_list;
    			_value_table[parent] = old_value_list;
    		}
    	}
    	else {
    		_key_table[indx][old_len] = key;
    		_value_table[indx][old_len] = new_value;
    		_len[indx]++;
    	}
    }

    /**
     * Associates the specified value with the specified key in this map. If the map previously contained a mapping for the key, the old value is replaced. 
     * @param key key with which the specified value is to be associated 
     * @param value value to be associated with the specified key
     * @return the previous value associated with <tt>key</tt>, or <tt>no_entry_value</tt> if there was no mapping for <tt>key</tt>. (A <tt>no_entry_value</tt> return can also indicate that the map previously associated <tt>no_entry_value</tt> with <tt>key</tt>.)
     */
    public long put(final long key, final long new_value) {
        final int hash = hash(key);
        int indx = indexFor(hash, _key_table.length);

        // empty bucket - the key cannot be present
        if (_key_table[indx] == null) {
        	// The resize happens before the insert, and the index is recomputed because the table
        	// length has changed.
        	if (size+1 >= threshold) { // first resize and than insert
         		resize(_key_table.length << 1);
				final int new_indx = indexFor(hash, _key_table.length);
				if (_key_table[new_indx] == null) {
					insertInitial(new_indx, key, new_value); 
            		++modCount; 
            		++size;
            		return _no_entry_value;
				}
				else {
					insert(new_indx, key, new_value);
            		++modCount; 
            		++size;
            		return _no_entry_value;
				}
         	}
        	// non initialised localtion
        	insertInitial(indx, key, new_value); 
        	++modCount; 
        	++size;
        	return _no_entry_value;
        }
        
        // else duplicates may exist
        for (int i = _len[indx]-1; i >= 0; --i) {
            if (_key_table[indx][i] == key) {
            	// Storing the same value changes nothing, so modCount is left alone and iterators
            	// stay valid.
            	if (_value_table[indx][i] == new_value) return new_value;
            	final long old_value = _value_table[indx][i];
            	_value_table[indx][i] = new_value;
            	// Overwriting an existing value still bumps modCount, so open iterators throw
            	// afterwards.
            	++modCount; // not a structural change 
            	return old_value;
            }
        }

        // else duplications do not exist - new key_value pair - no need to search table
		if (size+1 >= threshold) {
 		 	resize(_key_table.length << 1);
			final int new_indx = indexFor(hash, _key_table.length);
			if (_key_table[new_indx] == null) { // empty bucket
				insertInitial(new_indx, key, new_value); 
        		++modCount; 
        		++size;
        		return _no_entry_value;
			}
			else { // bucket already holds keys
				insert(new_indx, key, new_value); 
				++modCount; ++size;
				return _no_entry_value;
			}
		}
		insert(indx, key, new_value); 
		++modCount; ++size;
		return _no_entry_value;
    }
    
    /**
     * Removes the entry associated with the specified key and returns its value. 
     * Returns <tt>no_entry_value</tt> if the map contains no mapping for this key. 
     */
    public long remove(long key) {
    	final int h = hash(key);
    	final int indx = indexFor(h, _key_table.length);
    	if (_len[indx] == 0) return _no_entry_value;
    	// The last pair is moved into the hole, so order within a bucket is not kept, and the
    	// bucket array never shrinks.
    	final int pos = _len[indx]-1; // last element
    	for (int i = pos; i >= 0; --i)
    		if (_key_table[indx][i] == key) {
    			long old_value = _value_table[indx][i];
    			if (i != pos) { // move last element to removed postion
    				_value_table[indx][i] = _value_table[indx][pos];
    				_key_table[indx][i] = _key_table[indx][pos];
    			}
    			_len[indx]--;
    			modCount++; 
    			size--;
    			return old_value;
    		}
    	return _no_entry_value; 
    }
    
	public void putAll(final LongLongMap s) {
		// Goes through put, so existing keys are overwritten and the table may resize along the
		// way.
		s.foreach(new LongLongWalker() {
			public boolean walk(long key, long value) {
				put(key, value);
				return true;
			}});
	}

	public void clear() {
		// Only the counts are reset; the table size and the bucket arrays are kept for reuse.
		for (int i = _value_table.length-1; i >= 0; --i)
			_len[i] = 0;
		size = 0;
        ++modCount;
	}

	public boolean containsKey(long key) {
        final int hash = hash(key);
        final int indx = indexFor(hash, _key_table.length);
        if (_len[indx] == 0) return false;
        for (int i = _len[indx]-1; i >= 0; --i)
            if (_key_table[indx][i] == key) return true;
        return false;
	}

	public boolean containsValue(final long value) {
		// This is a full scan, so its cost grows with the table capacity as well as with size.
		for (int i = _value_table.length-1; i >= 0; --i) {
			if (_len[i] == 0) continue; // skip empty space
			for (int j = _len[i]-1; j >= 0; --j)
				if (_value_table[i][j] == value) return true;
		} 
		return false;
	}

	/**
	 * Returns false exactly when the walker stopped the walk early. Buckets are visited from the
	 * highest index down, and slots within a bucket from the last down.
	 */
	public boolean foreach(LongLongWalker w) {
		if (size == 0) return true; // skip foreach
		for (int i = _key_table.length-1; i >= 0; --i) {
			if (_len[i] == 0) continue; // skip empty space
			for (int j = _len[i]-1; j >= 0; --j) // doesn't iterate hashCode table length - iterates table size (only elements)
				if (!w.walk(_key_table[i][j], _value_table[i][j])) return false;
		}
		return true;
	}

	public LongList cloneKeys() {
		// Uses the same traversal as cloneValues, so position k in both lists comes from the same
		// entry.
		final LongArrayList list = new LongArrayList(size);
		if (size == 0) return list;
		for (int i = _key_table.length-1; i >= 0; --i) {
			if (_len[i] == 0) continue; // skip empty space
			for (int j = _len[i]-1; j >= 0; --j)
				list.add(_key_table[i][j]);
		}
		return list;
	}

	public LongList cloneValues() {
		final LongArrayList list = new LongArrayList(size);
		if (size == 0) return list;
		for (int i = _value_table.length-1; i >= 0; --i) {
			if (_len[i] == 0) continue; // skip empty space
			for (int j = _len[i]-1; j >= 0; --j)
				list.add(_value_table[i][j]);
		}
		return list;
	}

	public LongLongIterator iterator() { return new InternalIterator(); }
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		this.foreach(new LongLongWalker() {
			public boolean walk(long key, long value) {
				sb.append(key + " : " + value + "\n");
				return true;
			}});
		return sb.toString();
	}

	/**
	 * Records modCount at creation. Any change to the map other than this iterator's own remove
	 * makes next() and remove() throw ConcurrentModificationException.
	 */
	protected class InternalIterator implements LongLongIterator {
		protected int modCount = LongLongHashMap.this.modCount;
		protected boolean _found;
		protected int hashIndex = _key_table.length;
		protected int pos = -1;
		
		public boolean next() {
			_found = false;
			if (LongLongHashMap.this.modCount != modCount) throw new ConcurrentModificationException();
			// Slots below pos in the current bucket are still unvisited.
			if (pos > 0) { pos--; _found = true; return true; }
			else {
				hashIndex--;
				while (hashIndex >= 0) {
					if (_len[hashIndex] == 0) { --hashIndex; continue; }
					pos = _len[hashIndex]-1;
					if (pos != -1) { _found = true; return true; }
					--hashIndex;
				}
				return false;
			}
		}

		public void remove() {
			// Allowed only once after each next() that returned true.
			if (!_found) throw new IllegalStateException();
			if (LongLongHashMap.this.modCount != modCount) throw new ConcurrentModificationException(); 
    		assert(hashIndex >= 0);
			_found = false; 
			final int last = --_len[hashIndex]; 
			if (last != pos) { // move it to last element
				_value_table[hashIndex][pos] = _value_table[hashIndex][last]; 
				_key_table[hashIndex][pos] = _key_table[hashIndex][last];
			}
			size--;
			// Takes the map's new count so that this iterator's own removal does not trip the
			// check.
			modCount = ++LongLongHashMap.this.modCount;
		}

		public long key() {
			if (!_found) throw new IllegalStateException();
			return _key_table[hashIndex][pos];
		}

		public long value() {
			if (!_found) throw new IllegalStateException();
			return _value_table[hashIndex][pos];
		}
	}
}
