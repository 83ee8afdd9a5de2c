/*
 * Maps primitive byte keys to non-null object values using a power-of-two array of buckets. Each
 * bucket is a pair of parallel, growable key and value arrays, with its live count kept in _len. A
 * lookup hashes the key, masks the hash with indexFor and scans the bucket from its last entry
 * down. put and putIfAbsent double the table through resize once size would reach threshold, and
 * insert doubles a full bucket. Structural changes bump modCount, which InternalIterator checks to
 * detect changes made outside itself.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ByteObjHashMap<V> implements ByteObjMap<V>     {
	/**
	 * Capacities stay powers of two so that indexFor can mask the hash instead of dividing.
	 */
	final static int  DEFAULT_INITIAL_CAPACITY = 1 << 4;
	final static int  MAXIMUM_CAPACITY = 1 << 30;
	final static float DEFAULT_LOAD_FACTOR = 0.75f;

	protected int size = 0;
	protected int threshold;
	final protected float loadFactor;
	/**
	 * Incremented on each change. Iterators compare their snapshot with it and throw
	 * ConcurrentModificationException on a mismatch. Re-storing the identical value in put does
	 * not bump it.
	 */
	protected volatile int modCount = 0;
	public final int getModCount() { return modCount; }

	/**
	 * Leaves threshold at 0 and all three tables null, so they must be assigned before any other
	 * method is called.
	 */
	protected ByteObjHashMap( float loadFactor ) {
		this.loadFactor = loadFactor;     
	}

	/**
	 * Number of live entries in each bucket. Slots at or past this count are stale and ignored, so
	 * a bucket array may be longer than its count.
	 */
	protected int[]   _len;
	/**
	 * The key at position j of a bucket pairs with the value at the same j in _value_table. A null
	 * row means the bucket has never been allocated.
	 */
	protected byte[][]   _key_table;
	protected Object[][] _value_table;

	public ByteObjHashMap( int initialCapacity, float loadFactor ) {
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
		// Example: initialCapacity 20 gives 32 and, at 0.75, threshold 24. initialCapacity 0 gives
		// 1 and threshold 0, so the first put resizes to 2.
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		this.loadFactor = loadFactor;
		threshold = (int) (capacity * loadFactor);

		_len = new int[capacity];  
		_key_table = new byte[capacity][];
		_value_table = (V[][])new Object[capacity][];  
	}

	public ByteObjHashMap( int initialCapacity ) {
		this( initialCapacity, DEFAULT_LOAD_FACTOR );
	}

	public ByteObjHashMap( ) {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);    

		_len = new int[DEFAULT_INITIAL_CAPACITY];      
		_key_table = new byte[DEFAULT_INITIAL_CAPACITY][];
		_value_table = (V[][])new Object[DEFAULT_INITIAL_CAPACITY][];        
	}

	public ByteObjHashMap( ByteObjMap<? extends V> m ) {
		// Sizes the table so that all of m fits below threshold: 30 entries give 30/0.75+1 = 41,
		// rounded up to 64 with threshold 48. size is copied from m.size() up front, and entries
		// are placed directly, without put's threshold checks or modCount updates.
		this( Math.max((int)(m.size() / DEFAULT_LOAD_FACTOR) + 1,
				DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR );
		size = m.size();
		ByteObjIterator<? extends V> iterator = m.iterator();
		int len = _key_table.length;
		while ( iterator.next() ) {
			byte key = iterator.key();
			int hash = hash(key);
			int i = indexFor(hash, len);
			if ( _key_table[i] == null ) {
				insertInitial(i, key, iterator.value() );
			} 
			else {
				insert(i, key, iterator.value() );
			}
		}
	}

	/**
	 * Spreads the sign-extended key with shifts, xors and adds so that its bits reach the low bits
	 * kept by indexFor.
	 */
	private static int hash( byte key ) {       
		int k = key;                
		k = k + ( k << 15 ^ 0xFFFFCD7D);
		k = k ^ k >>> 10;
		k = k + ( k << 3);
		k = k ^ k >>> 6;
		k = k + ( (k << 2) + (k << 14) );
		return k ^ k >>> 16;
	}

	/**
	 * Gives an unallocated bucket a fresh 4-slot key and value pair and stores the entry at
	 * position 0. Callers check that _key_table[i] is null first, since an existing bucket would
	 * otherwise be overwritten.
	 */
	protected final void insertInitial(int i, byte key, Object value) {
		final int new_cap = 4;
		byte[] new_skeys = new byte[new_cap];
		new_skeys[0] = key;
		_key_table[i] = new_skeys;

		Object[] new_svalues = new Object[new_cap];
		new_svalues[0] = value;
		_value_table[i] = new_svalues;
		_len[i] = 1;    
	}

	/**
	 * Rehashes every live entry into tables of newCapacity, which must be a power of two. At
	 * MAXIMUM_CAPACITY it only raises threshold to Integer.MAX_VALUE, so later puts stop
	 * triggering growth and the existing buckets keep filling.
	 */
	protected final void resize(int newCapacity) {
		if ( _value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		final int[] _lenTmp = _len;    
		_len = new int[newCapacity];

		final byte[][]   _key_tableTmp = _key_table; 
		_key_table = new byte[newCapacity][];    

		final Object[][] _value_tableTmp = _value_table;     
		_value_table = (V[][])new Object[newCapacity][];

		// Each entry is rehashed with the new mask. When growing 16 to 32, an entry from bucket 5
		// lands in 5 or 21, depending on bit 4 of its hash.
		for ( int i = _key_tableTmp.length - 1; i >= 0; --i ) {
			if ( _lenTmp[i] != 0 ) {
				for ( int j = _lenTmp[i] - 1; j >= 0; --j ) {
					final byte key = _key_tableTmp[i][j];
					final int hash = hash(key);    
					final int index = indexFor(hash, newCapacity);    
					if ( _key_table[index] == null ) {
						insertInitial(index, key, _value_tableTmp[i][j]);
					}
					else {
						insert(index, key, _value_tableTmp[i][j]);
					}
					// Drops the old value reference before the old arrays may be reused below.
					_value_tableTmp[i][j] = null;
				}
				// reuse the old bucket arrays for an empty slot
				final int index = i >>> 1;
				// The parked arrays keep stale keys, but _len for that slot is 0, so they count as
				// empty and insert writes from position 0.
				if ( _key_table[index] == null ) {
					_key_table[index] = _key_tableTmp[i];
					_value_table[index] = _value_tableTmp[i];
				}                
			}
		}
		// Example: doubling to 32 at 0.75 sets threshold to 24.
		threshold = (int) (newCapacity * loadFactor);
		++modCount;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Keeps the low bits of hash, e.g. hash & 15 for length 16. This is a valid index only because
	 * length is a power of two.
	 */
	protected final static int indexFor(final int hash, final int length) {
		return hash & (length-1);
	}

	/**
	 * Returns null when the key is absent; a present key never yields null, because put refuses
	 * null values.
	 */
	public V get( byte key ) {
		final int hash = hash(key);    
		final int index = indexFor(hash, _value_table.length); 
		if ( _len[index] == 0 ) {
			return null;
		}
		int i = _len[index] - 1;
		// Keys within a bucket are distinct, so the first match is the only one.
		while ( i >= 0 ) {
			final byte k = _key_table[index][i];
			if ( k == key ) {
				return (V)_value_table[index][i];
			}
			--i;
		}
		return null;
	}

	/**
	 * Appends to an allocated bucket. A full bucket array is doubled, e.g. 4 slots become 8; both
	 * arrays are copied and the new entry is written at position length.
	 */
	protected final void insert( final int index, final byte key, final Object value ) {
		final int length = _len[index]; 
		if ( length == _key_table[index].length ) {    
			final int new_cap = length << 1;
			final byte[] skeys = _key_table[index];
			final byte[] new_skeys = new byte[new_cap];
			System.arraycopy( skeys, 0, new_skeys, 0, length );
			new_skeys[length] = key;
			final Object[] svalues = _value_table[index];
			final Object[] new_svalues = new Object[new_cap];
			System.arraycopy( svalues, 0, new_svalues, 0, length );
			new_svalues[length] = value;

			_key_table[index] = new_skeys;
			_value_table[index] = new_svalues;
			_len[index]++;

			//help GC
			for ( int i = 0; i < length; ++i ) {
				svalues[i] = null;
			}

			// reuse the old bucket arrays for an empty slot
			final int i = index >>> 1;
			// Parked arrays give bucket index/2 ready storage if it was never allocated. Their old
			// keys are ignored because that bucket's _len is 0.
			if ( _key_table[i] == null ) {
				_key_table[i] = skeys;
				_value_table[i] = svalues;
			}
		}
		else {
			_key_table[index][length] = key;
			_value_table[index][length] = value;
			_len[index]++;
		}
	}

	/**
	 * Rejects null values. For an existing key it replaces the value and returns the old one;
	 * otherwise it adds a new entry and returns null.
	 */
	public V put( final byte key, final V value ) {
		if ( value == null ) {
			throw new NullPointerException();
		}
		final int hash = hash(key);    
		int index = indexFor(hash, _key_table.length); 
		// An unallocated bucket cannot hold the key, so the duplicate scan is skipped. Growth is
		// checked before adding: with threshold 12, the put that would make size 12 doubles the
		// table first.
		if ( _key_table[index] == null ) {
			if ( size + 1 >= threshold ) {
				resize( _key_table.length << 1 );
				// After resizing, the key may map to a bucket that is now allocated, so the insert
				// path must be chosen again.
				index = indexFor(hash, _key_table.length); 
				if ( _key_table[index] != null ) {
					insert(index, key, value);
					++modCount;
					++size;
					return null;
				}
			}
			insertInitial(index, key, value);
			++modCount;
			++size;
			return null;
		}
		int i = _len[index] - 1;
		while ( i >= 0 ) {
			final byte k = _key_table[index][i];
			if ( k == key ) {
				// Storing the same reference again returns it without bumping modCount, so live
				// iterators stay valid.
				if ( _value_table[index][i] == value ) {
					return value;
				}
				final Object prev_val = _value_table[index][i];
				_value_table[index][i] = value;
				++modCount;
				return (V)prev_val;
			}
			--i;
		}

		// Reached only for a new key, so replacing a value never triggers growth.
		if ( size + 1 >= threshold ) {
			resize( _key_table.length << 1 );
			index = indexFor(hash, _key_table.length); 
			if ( _key_table[index] == null ) {
				insertInitial(index, key, value);
				++modCount;
				++size;
				return null;
			}
		}
		insert(index, key, value);
		++modCount;
		++size;
		return null;
	}

	/**
	 * Same flow as put, except that an existing key keeps its value and that value is returned;
	 * null is returned when the entry was added.
	 */
	public V putIfAbsent( final byte key, final V value ) {
		if ( value == null ) {
			throw new NullPointerException();
		}
		final int hash = hash(key);
		int index = indexFor(hash, _key_table.length);
		if ( _key_table[index] == null ) {
			if ( size + 1 >= threshold ) {
				resize( _key_table.length << 1 );
				index = indexFor(hash, _key_table.length); 
				if ( _key_table[index] != null ) {
					insert(index, key, value);
					++modCount;
					++size;
					return null;
				}
			}
			insertInitial(index, key, value);
			++modCount;
			++size;
			return null;
		}
		int i = _len[index] - 1;
		while ( i >= 0 ) {
			final byte k = _key_table[index][i];
			if ( k == key ) {
				return (V)_value_table[index][i];
			}
			--i;
		}

		if ( size + 1 >= threshold ) {
			resize( _key_table.length << 1 );
			index = indexFor(hash, _key_table.length); 
			if ( _key_table[index] == null ) {
				insertInitial(index, key, value);
				++modCount;
				++size;
				return null;
			}
		}
		insert(index, key, value);
		++modCount;
		++size;
		return null;
	}

	/**
	 * Fills the removed slot with the bucket's last entry, so bucket order is not kept: removing
	 * the first of keys [a, b, c] leaves [c, b]. The table never shrinks.
	 */
	public V remove( byte key ) {
		final int hash = hash(key);    
		final int   index = indexFor(hash, _key_table.length); 
		if ( _len[index] == 0 ) {
			return null;
		}
		final int last = _len[index] - 1;
		for ( int i = last; i >= 0; --i ) {
			final byte k = _key_table[index][i];
			if ( k == key ) {
				final Object prev_val = _value_table[index][i];
				if ( i == last ) {
					_value_table[index][i] = null;
				} 
				else {
					_value_table[index][i] = _value_table[index][last];
					//help GC
					_value_table[index][last] = null;
					_key_table[index][i] = _key_table[index][last];
				}
				_len[index]--;
				++modCount;
				--size;
				return (V)prev_val;
			}
		}    
		return null;
	}

	/**
	 * Routes each entry through put, so existing keys are overwritten and a null value from m
	 * throws NullPointerException.
	 */
	public void putAll( ByteObjMap<V> m ) {
		m.foreach(new ByteObjWalker<V>() {
			@Override
			public boolean walk( byte key, V value ) {
				put(key, value);
				return true;
			}
		});
	}

	/**
	 * Nulls the live values and zeroes every count but keeps the capacity and bucket arrays. Stale
	 * keys remain but are ignored because _len is 0.
	 */
	public void clear() {
		int i = _value_table.length - 1;
		while ( i >= 0 ) {
			if ( _len[i] != 0 ) {
				int j = _len[i] - 1;
				while ( j >= 0 ) {
					//help GC
					_value_table[i][j] = null;  
					--j;
				}
				_len[i] = 0;
			}
			--i;
		}
		size = 0;
		++modCount;
	}

	public boolean containsKey( byte key ) {
		final int hash = hash(key);    
		final int index = indexFor(hash, _key_table.length); 
		if ( _len[index] == 0 ) {
			return false;
		}
		int i = _len[index] - 1;
		while ( i >= 0 ) {
			final byte k = _key_table[index][i];
			if ( k == key ) {
				return true;
			}
			--i;
		}
		return false;
	}

	/**
	 * Linear scan using equals on each stored value. A null argument is rejected with
	 * NullPointerException rather than matched.
	 */
	public boolean containsValue( V value ) {
		if ( value == null ) {
			throw new NullPointerException();
		}
		for ( int i = _value_table.length - 1; i >= 0; --i ) {
			if ( _len[i] != 0 ) {
				for ( int j = _len[i] - 1; j >= 0; --j ) {
					if ( _value_table[i][j].equals(value) ) {
						return true;
					}                 
				}
			}
		}            
		return false;
	}

	/**
	 * Visits buckets from last to first, and each bucket from its last entry. Returns false as
	 * soon as the walker returns false, and true once every entry is visited.
	 */
	public boolean foreach( ByteObjWalker<V> walker ) {
		if ( size == 0 ) {
			return true;
		}
		for ( int i = _key_table.length - 1; i >= 0; --i ) {
			if ( _len[i] != 0 ) {
				for ( int j = _len[i] - 1; j >= 0; --j ) {
					if ( !walker.walk( _key_table[i][j], (V)_value_table[i][j] ) ) {
						return false;
					}
				}
			}
		}    
		return true;
	}

	/**
	 * Uses the same traversal order as cloneValues, so for an unchanged map the key at each list
	 * position pairs with the value at that position.
	 */
	public ByteList cloneKeys() {
		ByteList list = new ByteArrayList(size);    
		if ( size == 0 ) {
			return list;
		}
		for ( int i = _key_table.length - 1; i >= 0; --i ) {
			if ( _len[i] != 0 ) {
				for ( int j = _len[i] - 1; j >= 0; --j ) {             
					list.add(_key_table[i][j]);
				}
			}
		}    
		return list;
	}

	public ObjList<V> cloneValues() {
		ObjList<V> list = new ObjArrayList<V>(size);      
		if ( size == 0 ) {
			return list;
		}
		for ( int i = _value_table.length - 1; i >= 0; --i ) {
			if ( _len[i] != 0 ) {
				for ( int j = _len[i] - 1; j >= 0; --j ) {             
					list.add((V)_value_table[i][j]);
				}
			}
		}      
		return list;
	}

	public ByteObjIterator<V> iterator() {
		return new InternalIterator();
	}

	/**
	 * hashIndex is the current bucket and pos the current entry. hashIndex starts one past the
	 * table, so the first next() scans down from the last bucket.
	 */
	protected class InternalIterator implements ByteObjIterator<V>  {
		protected int       modCount = ByteObjHashMap.this.modCount;
		protected boolean   _found;
		protected int       hashIndex = ByteObjHashMap.this._key_table.length;
		protected int       pos = -1;

		public boolean next() {
			_found = false;
			if ( ByteObjHashMap.this.modCount != modCount ) {
				throw new ConcurrentModificationException();
			}
			// Entries in the current bucket are consumed from pos down to 0. Only after pos
			// reaches 0 does the scan move to the next lower nonempty bucket.
			if ( pos > 0 ) {
				--pos;
				_found = true;
				return true;
			}

			for ( --hashIndex; hashIndex >= 0; --hashIndex ) { 
				if ( ByteObjHashMap.this._len[hashIndex] != 0 ) {
					pos = ByteObjHashMap.this._len[hashIndex] - 1;
					if ( pos != -1 ) {
						_found = true;
						return true;
					}
				}
			}                  
			return false;
		}

		/**
		 * Removes the entry last returned by next(), once per next(). It resynchronizes the
		 * snapshot modCount, so this iterator stays usable while other iterators see a change.
		 */
		public void remove() {
			if ( !_found ) {
				throw new IllegalStateException();
			}
			if ( ByteObjHashMap.this.modCount != modCount ) {
				throw new ConcurrentModificationException();
			}  
			assert hashIndex >= 0;
			_found = false;
			// Example: in a bucket of length 3 at pos 0, last becomes 2, the entry at 2 moves into
			// slot 0, and the following next() scans onward to the next bucket.
			final int last = --ByteObjHashMap.this._len[hashIndex];                      
			if ( last == pos ) {
				ByteObjHashMap.this._value_table[hashIndex][pos] = null;
			}
			else {
				// the moved entry was already visited, so pos stays
				ByteObjHashMap.this._value_table[hashIndex][pos] = ByteObjHashMap.this._value_table[hashIndex][last];
				//help GC
				ByteObjHashMap.this._value_table[hashIndex][last] = null;
				ByteObjHashMap.this._key_table[hashIndex][pos] = ByteObjHashMap.this._key_table[hashIndex][last];
			}   
			--ByteObjHashMap.this.size;
			modCount = ++ByteObjHashMap.this.modCount;
		}

		/**
		 * Valid only after a next() that returned true and before any remove(); otherwise it
		 * throws IllegalStateException.
		 */
		public byte key() {
			if ( !_found ) {
				throw new IllegalStateException();
			}
			return ByteObjHashMap.this._key_table[hashIndex][pos]; 
		}

		public V value() {
			if ( !_found ) {
				throw new IllegalStateException();
			}
			return (V)ByteObjHashMap.this._value_table[hashIndex][pos]; 
		}
	}    

	/**
	 * Writes one line per entry, formatted as key : value, in foreach order.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		foreach( new ByteObjWalker<V>() {
			@Override
			public boolean walk( byte key, V value ) {
				sb.append(key + " : " + value.toString() + "\n");
				return true;
			}
		});
		return sb.toString();
	}    
}
