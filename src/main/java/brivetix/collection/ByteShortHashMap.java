/*
 * Maps byte keys to short values in a power-of-two array of buckets, where each bucket is a pair
 * of parallel key and value arrays plus a fill count in _len. A key's bucket comes from hash()
 * masked by indexFor. The get, put, remove and containsKey methods then scan that bucket from its
 * last filled slot down. Bucket arrays start with four slots and double when full, and put doubles
 * the whole table through resize once the size would reach threshold. A bucket with non-null
 * arrays may hold zero entries, so lookups test _len while put tests for null storage.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ByteShortHashMap implements ByteShortMap
{


	static final int DEFAULT_INITIAL_CAPACITY = 16;


	static final int MAXIMUM_CAPACITY = 1 << 30;


	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * Entry count at which put doubles the table: capacity times load factor, or Integer.MAX_VALUE
	 * once the table is at MAXIMUM_CAPACITY.
	 */
	protected int threshold;
	protected final float loadFactor;
	protected int size = 0;
	/**
	 * Bumped by each insert, value change, removal, clear and resize; an iterator compares it with
	 * its own copy to detect outside changes.
	 */
	protected volatile int modCount = 0;
	/**
	 * Live entries per bucket; slots at or past this count in the bucket arrays hold stale data.
	 */
	protected int _len[];
	protected byte _key_table[][];
	protected short _value_table[][];
	/**
	 * Returned by get, put and remove for absent keys; every public constructor rejects positive
	 * values.
	 */
	protected final short _no_entry_value;


	
	public final int getModCount()
	{
		return modCount;
	}
	
	
	/**
	 * Sets only the load factor and no-entry value, without the positivity check; threshold, _len
	 * and the tables keep their default zero and null.
	 */
	protected ByteShortHashMap(float loadFactor, short no_entry_value)
	{
		super();
		this.loadFactor  = loadFactor;
		this._no_entry_value = no_entry_value;
	}


	public ByteShortHashMap(int initialCapacity, float loadFactor, short no_entry_value)
	{
		super();
		if (no_entry_value > 0) {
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

		
		// Rounds up to a power of two so indexFor can mask instead of divide; for example, 20
		// becomes 32 and 0 becomes 1.
		int capacity = 1;
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		this.loadFactor = loadFactor;
		threshold = (int)(capacity * loadFactor);
		_len = new int[capacity];
		_key_table = new byte[capacity][];
		_value_table = new short[capacity][];
		this._no_entry_value = no_entry_value;
	}


	public ByteShortHashMap(int initialCapacity, short no_entry_value)
	{
		this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
	}


	public ByteShortHashMap(short no_entry_value)
	{
		super();
		if (no_entry_value > 0) {
			throw new RuntimeException("invalid no entry value");
		}
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		_len = new int[DEFAULT_INITIAL_CAPACITY];
		_key_table = new byte[DEFAULT_INITIAL_CAPACITY][];
		_value_table = new short[DEFAULT_INITIAL_CAPACITY][];
		this._no_entry_value = no_entry_value;
	}


	public ByteShortHashMap()
	{
		this(Short.MIN_VALUE);
	}


	public ByteShortHashMap(ByteShortMap map)
	{
		// Sizes the table to keep the copied entries under the load factor: 20 entries give
		// 20/0.75 = 26, plus 1 is 27, which rounds up to 32 with threshold 24.
		this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1,
				DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map
				.no_entry_value());
		// Entries go straight into buckets without put's key lookup and threshold test, so size is
		// set once from the source.
		size = map.size();
		ByteShortIterator it = map.iterator();
		int length = _key_table.length;
		
		while(it.next()) {
			byte k = it.key();
			int i = indexFor(hash(k), length);
			if(_key_table[i] == null) {
				insertInitial(i, k, it.value());
			} else {
				insert(i, k, it.value());
			}
		}
	}



	// integer mixing hash spreading the key bits over the table index
	private static int hash(byte x)
	{
		final byte k = x;
		int h = k + ((k << 15) ^ 0xffffcd7d);
		h ^= h >>> 10;
		h += (h << 3);
		h ^= h >>> 6;
		h += (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}

	
	public short no_entry_value()
	{
		return _no_entry_value;
	}

	
	/**
	 * Gives a bucket fresh four-slot arrays holding one entry; every caller uses it only when that
	 * bucket's storage is null.
	 */
	private final void insertInitial(int pos, byte k, short v)
	{
		_key_table[pos] = new byte[4];
		_key_table[pos][0] = k;
		_value_table[pos] = new short[4];
		_value_table[pos][0] = v;
		_len[pos] = 1;
	}

	
	private final void resize(int newCapacity)
	{
		// No growth is possible at maximum capacity, so a threshold of Integer.MAX_VALUE stops put
		// from calling resize again.
		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		int oldLen[] = _len;
		_len = new int[newCapacity];
		byte oldKey[][] = _key_table;
		_key_table = new byte[newCapacity][];
		short oldValue[][] = _value_table;
		_value_table = new short[newCapacity][];
		int i = oldKey.length-1;
		int j;
		int K;
		byte k;
		
		while(i >= 0) {
			if (oldLen[i] != 0) {
				K = oldLen[i]-1;
				while(K >= 0) {
					k = oldKey[i][K];
					j = indexFor(hash(k), newCapacity);
					if(_key_table[j] == null) {
						insertInitial(j,k,oldValue[i][K]);
					} else {
						insert(j,k,oldValue[i][K]);
					}
					K--;
				}
				// reuse the old bucket arrays as empty storage in the new table
				j = i>>>1;
				// The handed-over arrays keep stale contents but count as empty because _len[j] is
				// still 0. Old buckets are read from the top down, so these are never read again.
				if(_key_table[j] == null) {
					_key_table[j] = oldKey[i];
					_value_table[j] = oldValue[i];
				}
			}
			i--;
		}
		
		threshold = (int)(newCapacity * loadFactor);
		modCount++; 
	}

	
	public int size()
	{
		return size;
	}

	
	public boolean isEmpty()
	{
		return size == 0;
	}


	private static final int indexFor(int h, int length)
	{
		// Keeps the low bits of the hash, which is valid only because table lengths are powers of
		// two; for example, hash 0x53 with length 16 gives 3.
		return h & (length-1);
	}

	
	public short get(byte key)
	{
		int i = indexFor(hash(key), _value_table.length);
		if(_len[i] == 0) {
			return _no_entry_value;
		}

		int k = _len[i]-1;
		while(k>=0) {
			if(_key_table[i][k] == key) {
				return _value_table[i][k];
			}
			k--;
		}
		return _no_entry_value;
	}


	/**
	 * Same lookup as get(byte), but absence yields the caller's default instead of
	 * _no_entry_value.
	 */
	public short get(byte key, short def)
	{
		int keyIndex = indexFor(hash(key), _value_table.length);
		if(_len[keyIndex] == 0) {
			return def;
		}

		int k = _len[keyIndex]-1;
		while(k>=0) {
			if(_key_table[keyIndex][k] == key) {
				return _value_table[keyIndex][k];
			}
			k--;
		}
		return def;
	}


	/**
	 * Appends to a bucket that already has storage, doubling both arrays when full, so a fifth
	 * entry moves a four-slot bucket to eight slots. It neither checks for an existing key nor
	 * touches size or modCount.
	 */
	private final void insert(int keyIndex, byte key, short value)
	{
		int l = _len[keyIndex];
		if(l == _key_table[keyIndex].length) {
			l = l<<1;
			byte okB[] = _key_table[keyIndex];
			byte kB[] = new byte[l];
			System.arraycopy(okB, 0, kB, 0, _len[keyIndex]);
			kB[_len[keyIndex]] = key;

			short ovB[] = _value_table[keyIndex];
			short vB[] = new short[l];
			System.arraycopy(ovB, 0, vB, 0, _len[keyIndex]);
			vB[_len[keyIndex]] = value;

			_key_table[keyIndex] = kB;
			_value_table[keyIndex] = vB;
			_len[keyIndex]++;
			// keep the outgrown arrays for reuse by an unused bucket
			keyIndex = keyIndex>>>1;
			// Arrays are handed over only to a bucket with null storage, so no live entries are
			// overwritten.
			if(_key_table[keyIndex] == null) {
				_key_table[keyIndex] = okB;
				_value_table[keyIndex] = ovB;
			}
		} else {
			_key_table[keyIndex][_len[keyIndex]] = key;
			_value_table[keyIndex][_len[keyIndex]] = value;
			_len[keyIndex]++;
		}
	}


	/**
	 * Returns the old value when the key is present, and _no_entry_value when the key is added.
	 */
	public short put(byte key, short value)
	{
		int keyIndex = indexFor(hash(key), _key_table.length);

		if(_key_table[keyIndex] == null) {
			// With the default capacity of 16 and threshold 12, adding an entry at size 11 doubles
			// the table to 32 first.
			if (size+1 >= threshold) {
				resize(_key_table.length<<1 );
				keyIndex = indexFor(hash(key), _key_table.length);
				// After rehashing, the new bucket may already hold entries or reused storage, so
				// the key is appended rather than given fresh arrays.
				if (_key_table[keyIndex] != null) {
					insert(keyIndex, key, value);
					++modCount;
					++size;
					return _no_entry_value;
				}
			}
			insertInitial(keyIndex, key, value);
			++modCount;
			++size;
			return _no_entry_value;
		}

		int k = _len[keyIndex]-1;
		while(k>=0) {
			if(_key_table[keyIndex][k] == key) {
				// Writing an equal value returns without bumping modCount, so open iterators stay
				// valid.
				if(_value_table[keyIndex][k] == value) {
					return value;
				}
				short old = _value_table[keyIndex][k];
				_value_table[keyIndex][k] = value;
				
				modCount++;
				return old;
			}
			k--;
		}

		// The key is absent, so this is a new entry and gets the same growth test as an empty
		// bucket.
		if (size+1 >= threshold) {
			resize(_key_table.length<<1 );
			keyIndex = indexFor(hash(key), _key_table.length);
			if (_key_table[keyIndex] == null) {
				insertInitial(keyIndex, key, value);
				++modCount;
				++size;
				return _no_entry_value;
			}
		}
		
		insert(keyIndex, key, value);
		++modCount;
		++size;
		return _no_entry_value;
	}


	public short remove(byte key)
	{
		int keyIndex = indexFor(hash(key), _key_table.length);
		if(_len[keyIndex] == 0) {
			return _no_entry_value;
		}

		int last = _len[keyIndex]-1;
		int k = last;
		
		while(k>=0) {
			if(_key_table[keyIndex][k] == key) {
				short removed = _value_table[keyIndex][k];
				// Fills the hole with the bucket's last entry so live entries stay packed in slots
				// 0 to _len-1. Order within the bucket changes, and the arrays never shrink.
				if(k != last) {
					_value_table[keyIndex][k] = _value_table[keyIndex][last];
					_key_table[keyIndex][k] = _key_table[keyIndex][last];
				}
				_len[keyIndex]--;
				
				++modCount;
				--size;
				return removed;
			}
			k--;
		}

		return _no_entry_value;
	}


	/**
	 * Goes through put, so existing keys take the incoming values and the table may grow several
	 * times.
	 */
	public void putAll(ByteShortMap map)
	{
		map.foreach(new ByteShortWalker()
		{
			public boolean walk(byte key, short value)
			{
				put(key, value);
				return true;
			}
		});
	}

	
	public void clear()
	{
		// Only counts are zeroed and the bucket arrays are kept, so later puts into those buckets
		// append instead of allocating.
		int i = _value_table.length-1;
		while(i>=0) {
			_len[i] = 0;
			i--;
		}
		size = 0;
		
		modCount++;
	}


	public boolean containsKey(byte key)
	{
		int index = indexFor(hash(key), _key_table.length);
		if(_len[index] == 0) {
			return false;
		}

		int k = _len[index]-1;
		while(k>=0) {
			if(_key_table[index][k] == key) {
				return true;
			}
			k--;
		}

		return false;
	}
	


	public boolean containsValue(short value)
	{
		int i = _value_table.length-1;
		while(i>=0) {
			if(_len[i] != 0) {
				int k = _len[i]-1;
				while(k>=0) {
					if(_value_table[i][k] == value) {
						return true;
					}
					k--;
				}
			}
			i--;
		}return false;
	}


	/**
	 * Visits buckets from the highest index down, and each bucket from its last entry down.
	 * Returns false as soon as the walker does, and true after a full pass or on an empty map.
	 */
	public boolean foreach(ByteShortWalker w)
	{
		if(size == 0) {
			return true;
		}
		int i = _key_table.length-1;
		while(i>=0) {
			if(_len[i] != 0) {
				int k = _len[i]-1;
				while(k>=0) {
					if(!w.walk(_key_table[i][k], _value_table[i][k])) {
						return false;
					}
					k--;
				}
			}
			i--;
		}return true;
	}


	public ByteList cloneKeys()
	{
		// Keys come out in foreach order, as in cloneValues, so with no change in between the i-th
		// key pairs with the i-th value.
		ByteArrayList keys = new ByteArrayList(size);

		if (size == 0) {
			return keys;
		}
		int i = _key_table.length-1;
		while(i>=0) {
			if(_len[i] != 0) {
				int k = _len[i]-1;
				while(k>=0) {
					keys.add(_key_table[i][k]);
					k--;
				}
			}
			i--;
		}
		return keys;
	}


	public ShortList cloneValues()
	{
		ShortArrayList values = new ShortArrayList(size);

		if (size == 0) {
			return values;
		}
		int i = _value_table.length-1;
		while(i>=0) {
			if(_len[i] != 0) {
				int k = _len[i]-1;
				while(k>=0) {
					values.add(_value_table[i][k]);
					k--;
				}
			}
			i--;
		}return values;
	}


	public ByteShortIterator iterator()
	{
		return new InternalIterator();
	}

	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		this.foreach(new ByteShortWalker() {
			public boolean walk(byte k, short v) {
				sb.append(k+" : "+v+"\n");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Cursor in the same order as foreach, with hashIndex and pos naming the current entry; it
	 * starts before the first entry, so next() must return true before key, value or remove.
	 */
	protected class InternalIterator implements ByteShortIterator
	{
		protected int modCount = ByteShortHashMap.this.modCount;
		protected boolean _found;
		protected int hashIndex = _key_table.length;
		protected int pos = -1;


		public boolean next() {
			_found = false;
			if(ByteShortHashMap.this.modCount != modCount) {
				throw new ConcurrentModificationException();
			}

			// Steps down within the current bucket; pos 0 means the bucket is finished.
			if(pos > 0) {
				pos--;
				_found = true;
				return _found;
			}

			hashIndex--;
			while(hashIndex >= 0) {
				if(_len[hashIndex] != 0) {
					pos = _len[hashIndex]-1;
					if (pos != -1) {
						_found =true;
						return _found;
					}
				}
				hashIndex--;
			}

			return false;
		}



		public void remove() {
			if(!_found) {
				throw new IllegalStateException();
			}

			if(ByteShortHashMap.this.modCount != modCount) {
				throw new ConcurrentModificationException();
			}

			assert(hashIndex >= 0);
			// Key, value and a second remove now fail until next() runs again.
			_found = false;

			// The last entry moves into the removed slot. It sat at or above pos and was already
			// returned, so the next step down neither repeats nor skips an entry.
			final int last = --_len[hashIndex];
			if(last != pos) {
				_value_table[hashIndex][pos] = _value_table[hashIndex][last];
				_key_table[hashIndex][pos] = _key_table[hashIndex][last];
			}
			--size;
			// Keeps this iterator's copy in step, so only outside changes trigger
			// ConcurrentModificationException.
			modCount = ++ByteShortHashMap.this.modCount;
		}


		public byte key() {
			if(!_found) {
				throw new IllegalStateException();
			}
			return _key_table[hashIndex][pos];
		}


		public short value() {
			if(!_found) {
				throw new IllegalStateException();
			}
			return _value_table[hashIndex][pos];
		}
	}
}
