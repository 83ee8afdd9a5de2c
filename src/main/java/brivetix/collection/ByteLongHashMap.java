package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * when iterating over keys with iterator there is no guaranteed ordering
 */
public class ByteLongHashMap implements ByteLongMap {

	final public int getModCount() {
		return modCount;
	}

	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final int MAXIMUM_CAPACITY = 1 << 30;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	/**
	 * put grows the table once size+1 reaches this; e.g. 16 buckets at 0.75 give 12.
	 */
	protected int threshold; // size at which the table grows

	protected final float loadFactor; // fraction of the capacity filled before growing
	protected int size = 0;
	protected volatile int modCount = 0;
	/**
	 * Live entries per bucket; a bucket array can be non-null yet count zero, so emptiness is
	 * judged by _len, never by null.
	 */
	protected int[] _len; // current len of array
	protected byte[][] _key_table;
	protected long[][] _value_table;
	protected final long _no_entry_value;

	/**
	 * Leaves the tables and threshold unset, so a subclass calling it must allocate them.
	 */
	protected ByteLongHashMap(final float loadFactor, final long no_entry_value) {
		this.loadFactor = loadFactor;
		this._no_entry_value = no_entry_value;
	}

	public ByteLongHashMap(int initialCapacity, final float loadFactor, final long no_entry_value) {
		// The no-entry value must be zero or negative; positive ones are rejected.
		if (no_entry_value > 0)
			throw new RuntimeException("invalid no entry value");
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		if (initialCapacity>MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		if (loadFactor <= 0 || Float.isNaN(loadFactor))
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		// Rounded up to a power of two as indexFor needs; e.g. 20 becomes 32 with threshold 24,
		// and 0 becomes 1.
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		threshold = (int)(capacity * loadFactor);
		_len = new int[capacity];
		_key_table = new byte[capacity][];
		_value_table = new long[capacity][];
		this._no_entry_value = no_entry_value;
	}

	public ByteLongHashMap(final int initialCapacity, final long no_entry_value) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
	}

	public ByteLongHashMap(final long no_entry_value) {
		if (no_entry_value > 0)
			throw new RuntimeException("invalid no entry value");
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		_len = new int[DEFAULT_INITIAL_CAPACITY]; // int array initialized to zeros
		_key_table = new byte[DEFAULT_INITIAL_CAPACITY][];
		_value_table = new long[DEFAULT_INITIAL_CAPACITY][];
		this._no_entry_value = no_entry_value;
	}

	public ByteLongHashMap() {
		// Long.MIN_VALUE marks absent keys by default.
		this(Long.MIN_VALUE);
	}

	public ByteLongHashMap(final ByteLongMap map) {
		// e.g. 10 entries give 10/0.75+1 = 14, raised to 16 buckets.
		this(Math.max((int)(map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map.no_entry_value());
		// the table is already large enough, so entries are placed directly without resizing
		this.size = map.size();
		// Keys come from a map, so they are unique and are appended without a duplicate search.
		final ByteLongIterator iterator = map.iterator();
		final int capacity = _key_table.length;
		while(iterator.next()) {
			final byte key = iterator.key();
			final int i = indexFor(hash(key), capacity);
			if (_key_table[i] == null)
				insertInitial(i, key, iterator.value());
			else
				insert(i, key, iterator.value());
		}
	}

	/** Applies a supplemental hash function to a given hashCode, which defends against poor quality hash functions.  This is
	 * critical because we opted for fast power of 2 hash table jumps using hash&(length-1) instead of slower mod(hash,length) of other collections */
	private static int hash(final byte h) {
		// This function ensures that hashcodes that differ only by constant multiples at each bit position have a bounded number
		// of collisions (approximately 8 at default load factor).
		final byte k = h;
		// The byte is sign-extended, so keys -128..-1 enter the mix with all high bits set.
		int x = k + (k<<15 ^ 0xffffcd7d);
		x ^= x >>> 10;
		x += x << 3;
		x ^= x >>> 6;
		x += (x << 2) + (x << 14);
		return x ^ (x >>> 16);
	}

	@Override
	public long no_entry_value() {
		return _no_entry_value;
	}

	/** only used for growth, when creating a brand new created bucket - so no old values - so no need to search */
	private final void insertInitial(final int i, final byte key, final long value) {
		// A new bucket holds four entries before insert has to double it.
		_key_table[i] = new byte[4];
		_key_table[i][0] = key;
		_value_table[i] = new long[4];
		_value_table[i][0] = value;
		_len[i] = 1;
	}

	/** just growing (no shrinking) and re-distributing data into new buckets */
	private final void resize(final int new_length) {
		if (_value_table.length==MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}
		final int[] old_len = _len;
		_len = new int[new_length];
		final byte[][] old_key_table = _key_table;
		_key_table = new byte[new_length][];
		final long[][] old_value_table = _value_table;
		_value_table = new long[new_length][];
		// Doubling adds one bit to the mask, so each key lands at its old index or that index plus
		// the old length.
		for (int i = old_key_table.length-1; i >= 0; i--) {
			if (old_len[i] != 0) {
				for (int j = old_len[i]-1; j >= 0; j--) {
					final byte key = old_key_table[i][j];
					final int new_bucket_number = indexFor(hash(key), new_length);
					if (_key_table[new_bucket_number] == null)
						insertInitial(new_bucket_number, key, old_value_table[i][j]);
					else
						insert(new_bucket_number, key, old_value_table[i][j]);
				}
				// Old arrays are reused for bucket i/2 only if it has none; their stale contents
				// are ignored because _len there is still zero.
				final int new_i = (i>>>1);
				if (_key_table[new_i] == null) {
					_key_table[new_i] = old_key_table[i];
					_value_table[new_i] = old_value_table[i];
				}
			}
		}
		threshold = (int)(new_length * loadFactor);
		modCount++;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size==0;
	}

	/** minus one instead remainder (% n) is the power of two trick to reduce number of entries (buckets) */
	private static final int indexFor(final int hash, final int table_length) {
		// Needs a power-of-two length; e.g. length 16 keeps the low four bits of the hash.
		return hash & (table_length-1);
	}

	@Override
	public long get(final byte key) {
		final int i = indexFor(hash(key), _value_table.length);
		if (_len[i]==0)
			return _no_entry_value;
		for(int k = _len[i]-1; k >= 0; k--)
			if(_key_table[i][k]==key)
				return _value_table[i][k];
		return _no_entry_value;
	}

	@Override
	public long get(final byte key, final long default_value) {
		final int i = indexFor(hash(key), _value_table.length);
		if (_len[i]==0)
			return default_value;
		for(int k = _len[i]-1; k >= 0; k--)
			if(_key_table[i][k]==key)
				return _value_table[i][k];
		return default_value;
	}

	/** appends the entry to bucket i, doubling the bucket arrays when they are full */
	private final void insert(final int i, final byte key, final long value) {
		final int current_len = _len[i];
		if (current_len == _key_table[i].length) {
			// e.g. a full bucket of 4 grows to 8; the old arrays may be reused below.
			final int new_len = current_len<<1; // just increase array size by two
			final byte[] old_key_array = _key_table[i];
			final byte[] new_key_array = new byte[new_len];
			System.arraycopy(old_key_array, 0, new_key_array, 0, current_len);
			new_key_array[current_len] = key;
			final long[] old_value_array = _value_table[i];
			final long[] new_value_array = new long[new_len];
			System.arraycopy(old_value_array, 0, new_value_array, 0, current_len);
			new_value_array[current_len] = value;
			_key_table[i] = new_key_array;
			_value_table[i] = new_value_array;
			_len[i]++;
			// reuse the old arrays for the bucket at i/2 if it has none yet
			final int new_i = (i>>>1);
			if (_key_table[new_i] == null) {
				_key_table[new_i] = old_key_array;
				_value_table[new_i] = old_value_array;
			}
		} else {
			_key_table[i][current_len] = key;
			_value_table[i][current_len] = value;
			_len[i]++;
		}
	}

	@Override
	public long put(final byte key, final long value) {
		int i = indexFor(hash(key), _key_table.length);
		if (_key_table[i] == null) {
			// Growth is checked before inserting, so with 16 buckets the put that would make size
			// 12 doubles the table first.
			if (size+1 >= threshold) {
				resize(_key_table.length<<1);
				// re-hash of new address to check if there was collision
				i = indexFor(hash(key), _key_table.length);
				if (_key_table[i] != null) {
					insert(i, key, value);
					modCount++;
					size++;
					return _no_entry_value;
				}
			}
			insertInitial(i, key, value);
			modCount++;
			size++;
			return _no_entry_value;
		}
		// otherwise
		for(int k = _len[i]-1; k >= 0; k--)
			if(_key_table[i][k]==key) {
				// An unchanged value does not bump modCount, so open iterators stay valid.
				if (_value_table[i][k] == value)
					return value;
				final long old_value = _value_table[i][k];
				_value_table[i][k] = value;
				modCount++;
				return old_value;
			}
		if (size+1 >= threshold) {
			resize(_key_table.length<<1);
			// re-hash of new address to check if there was collision
			i = indexFor(hash(key), _key_table.length);
			if (_key_table[i] == null) {
				insertInitial(i, key, value);
				modCount++;
				size++;
				return _no_entry_value;
			}
		}
		insert(i, key, value);
		modCount++;
		size++;
		return _no_entry_value;
	}

	@Override
	public long remove(final byte key) {
		final int i = indexFor(hash(key), _key_table.length);
		if(_len[i]==0)
			return _no_entry_value;
		final int len = _len[i]-1;
		for(int k = len; k >= 0; k--)
			if(_key_table[i][k]==key) {
				final long old_value = _value_table[i][k];
				// Order inside a bucket is not kept, and bucket arrays never shrink.
				if(k!=len) {// if not at end, then move the last to here to close the hole
					_value_table[i][k] = _value_table[i][len];
					_key_table[i][k] = _key_table[i][len];
				}
				_len[i]--;
				modCount++;
				size--;
				return old_value;
			}
		return _no_entry_value;
	}

	@Override
	public void putAll(final ByteLongMap map) {
		// Goes through put, so growth and replacement of existing keys apply.
		map.foreach(new ByteLongWalker() {
			@Override
			public boolean walk(final byte key, final long value) {
				put(key, value);
				return true;
			}
		});
	}

	@Override
	public void clear() {
		// keeps the allocated buckets and only marks them empty
		for (int i = _value_table.length-1; i >= 0; i--)
			_len[i] = 0;
		// The threshold is kept, so the table size after clear stays as it was.
		size = 0;
		modCount++;
	}

	@Override
	public boolean containsKey(final byte key) {
		final int i = indexFor(hash(key), _key_table.length);
		if(_len[i]==0)
			return false;
		for(int k = _len[i]-1; k >= 0; k--)
			if(_key_table[i][k]==key)
				return true;
		return false;
	}

	@Override
	public boolean containsValue(final long value) {
		for (int i = _value_table.length-1; i >= 0; i--)
			if(_len[i]!=0)
				for(int k = _len[i]-1; k >= 0; k--)
					if(_value_table[i][k]==value)
						return true;
		return false;
	}

	@Override
	public boolean foreach(final ByteLongWalker walker) {
		if (size==0)
			return true;
		// Order is buckets from the highest index down, entries from last to first; unlike the
		// iterator, modCount is not checked here.
		for (int i = _key_table.length-1; i >= 0; i--)
			if(_len[i]!=0)
				for(int k = _len[i]-1; k >= 0; k--)
					if (!walker.walk(_key_table[i][k], _value_table[i][k]))
						return false;
		return true;
	}

	@Override
	public ByteList cloneKeys() {
		final ByteArrayList key_array = new ByteArrayList(size);
		if (size==0)
			return key_array;
		for (int i = _key_table.length-1; i >= 0; i--)
			if(_len[i]!=0)
				for(int k = _len[i]-1; k >= 0; k--)
					key_array.add(_key_table[i][k]);
		return key_array;
	}

	@Override
	public LongList cloneValues() {
		final LongArrayList value_array = new LongArrayList(size);
		if (size==0)
			return value_array;
		for (int i = _value_table.length-1; i >= 0; i--)
			if (_len[i]!=0)
				for(int k = _len[i]-1; k >= 0; k--)
					value_array.add(_value_table[i][k]);
		return value_array;
	}

	@Override
	public ByteLongIterator iterator() {
		return new InternalIterator();
	}

	protected class InternalIterator implements ByteLongIterator {
		/**
		 * Any change to the map not made through this iterator makes next() and remove() throw
		 * ConcurrentModificationException.
		 */
		protected int modCount = ByteLongHashMap.this.modCount;
		protected boolean _found;
		/**
		 * Starts one past the last bucket; next() walks buckets downwards and pos counts down
		 * within a bucket.
		 */
		protected int hashIndex = _key_table.length;
		protected int pos = -1;

		@Override
		public boolean next() {
			_found = false;
			if (ByteLongHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();
			// Entries remain below pos in the current bucket.
			if (pos > 0) {
				pos--;
				_found = true;
				return true;
			}
			hashIndex--;
			while(hashIndex >=0) {
				if(_len[hashIndex]==0) {
					hashIndex--;
					continue;
				}
				pos = _len[hashIndex]-1;
				if (pos==-1) {
					hashIndex--;
					continue;
				}
				_found = true;
				return true;
			}
			return false;
		}

		@Override
		public void remove() {
			// Allowed once per successful next().
			if (!_found) throw new IllegalStateException();
			if (ByteLongHashMap.this.modCount != modCount) throw new ConcurrentModificationException();
			assert hashIndex >= 0;
			_found = false;
			final int len = --_len[hashIndex];
			if (len != pos) {
				_value_table[hashIndex][pos] = _value_table[hashIndex][len];
				_key_table[hashIndex][pos] = _key_table[hashIndex][len];
			}
			size--;
			// Resyncing lets this iterator continue after its own removal, while other open
			// iterators will throw.
			modCount = ++ByteLongHashMap.this.modCount;
		}

		@Override
		public byte key() {
			// Valid only after next() returned true.
			if (!_found) throw new IllegalStateException();
			return _key_table[hashIndex][pos];
		}

		@Override
		public long value() {
			if (!_found) throw new IllegalStateException();
			return _value_table[hashIndex][pos];
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();		
		foreach(new ByteLongWalker() {
			@Override
			public boolean walk(final byte key, final long value) {
				sb.append(key+" : "+value+"\n");
				return true;
			}
		});
		return sb.toString();
	}

}
