package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * An int-to-int hash map whose keys and values are kept in array-based buckets that grow as needed.
 */
public class IntIntHashMap implements IntIntMap {

	final static int DEFAULT_INITIAL_CAPACITY = 16;

	/** The maximum capacity, used if a higher value is implicitly specified by either of the constructors with arguments. MUST be a power of two <= 1<<30. */
	final static int MAXIMUM_CAPACITY = 1 << 30;

	/** The load factor used when none specified in constructor. */
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/** all keys, placed in a table of hashed linear buckets */
	protected int[][] _key_table;
	/** all values, placed in a table of hashed linear buckets */
	protected int[][] _value_table;
	/** the value returned when there is no entry for a key */
	protected final int _no_entry_value;

	/** _len[i] is the current number of entries held in the bucket at index i. */
	protected int[] _len;

	/** The map size. */
	protected int size = 0;

	/** The modification count, used to detect concurrent modification in iterators. */
	protected volatile int modCount = 0;

	/** The value at which the map will be resized. */
	protected int threshold;

	/** The load factor for the _value_table. */
	protected final float loadFactor;

	public final int getModCount() {
		return this.modCount;
	}

	/**
	 * Leaves the tables, _len and threshold unset; a subclass must allocate them before any other
	 * method is used.
	 */
	protected IntIntHashMap(float loadFactor, int no_entry_value) {
		this.loadFactor = loadFactor;
		this._no_entry_value = no_entry_value;
	}

	public IntIntHashMap(int initialCapacity, float loadFactor, int no_entry_value) {
		// no_entry_value must be zero or negative; a positive one throws a RuntimeException.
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
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		this.loadFactor = loadFactor;
		// Truncated, e.g. capacity 32 at 0.75 gives 24.
		this.threshold = (int)(capacity * loadFactor);
		this._len = new int[capacity];
		this._key_table = new int[capacity][];
		this._value_table = new int[capacity][];
		this._no_entry_value = no_entry_value;
	}

	public IntIntHashMap(int initialCapacity, int no_entry_value) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
	}

	public IntIntHashMap(int no_entry_value) {
		if (no_entry_value > 0) {
			throw new RuntimeException("invalid no entry value");
		}

		// set default values directly to final fields
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		// 16 * 0.75 = 12, so the table doubles when a put would bring size to 12.
		this.threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);

		this._len = new int[DEFAULT_INITIAL_CAPACITY];
		this._key_table = new int[DEFAULT_INITIAL_CAPACITY][];
		this._value_table = new int[DEFAULT_INITIAL_CAPACITY][];
		this._no_entry_value = no_entry_value;
	}

	/** Constructs an empty map with the default initial capacity (16), the default load factor (0.75) and <code>Integer.MIN_VALUE</code> as the value returned if there is no entry in the map. */
	public IntIntHashMap() {
		// Integer.MIN_VALUE is what get, put and remove return for an absent key.
		this(Integer.MIN_VALUE);
	}

	/**
	 * Constructs a new map with the same mappings (copied) as the specified map. The map is created with default loading factor (0.75) and an initial capacity sufficient to contain the
	 * mappings in the specified map.
	 * 
	 * @param map the map whose mappings are to be placed into this map.
	 * @throws NullPointerException if the specified map is null
	 */
	public IntIntHashMap(IntIntMap map) {
		// Takes the source's no_entry_value; the capacity is sized so the copy below never reaches
		// threshold, and is never below 16.
		this(Math.max((int)(map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, map.no_entry_value());

		// Copy elements from specified map, if any
		this.size = map.size();

		// Size is set once since the loop inserts without counting; the source's keys are assumed
		// unique.
		IntIntIterator ite = map.iterator();
		int key;
		final int capacity = _key_table.length;
		while (ite.next()) {
			// Copy this mapping to the new map
			key = ite.key();

			int index = indexFor(hash(key), capacity);
			// A non-null slot may already hold entries, so it must go through insert, not
			// insertInitial.
			if (_key_table[index] == null) {
				insertInitial(index, key, ite.value());
			} else {
				insert(index, key, ite.value());
			}
		}
	}

	/**
	 * Mixes the bits of the given key into a hash code.
	 * 
	 * @param key the key to hash
	 * @return the hash code
	 */
	private static int hash(int key) {
		int h = key;
		h += (h << 15) ^ 0xffffcd7d;
		h ^= (h >>> 10);
		h += (h << 3);
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}

	public int no_entry_value() {
		return _no_entry_value;
	}

	/**
	 * Keys and values are parallel: index j of a key bucket belongs to index j of the value
	 * bucket, and both always have the same length.
	 */
	private final void insertInitial(int index, int k, int v) {
		_key_table[index] = new int[4];
		_key_table[index][0] = k;
		_value_table[index] = new int[4];
		_value_table[index][0] = v;
		_len[index] = 1;
	}

	/**
	 * Function used internally for resizing the map only
	 */
	private final void resize(int newCapacity) {
		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		int[] oldLen = _len;
		_len = new int[newCapacity];

		int[][] oldTableK = _key_table;
		_key_table = new int[newCapacity][];
		int[][] oldTableV = _value_table;
		_value_table = new int[newCapacity][];

		// Each old key/value bucket pair is handed on only after all its entries were copied out.
		for (int i = oldTableK.length - 1; i >= 0; i--) {
			// try to fit the current map into the new array of linear buckets
			if (oldLen[i] != 0) {
				int k, index;
				for (int j = oldLen[i] - 1; j >= 0; j--) {
					k = oldTableK[i][j];
					index = indexFor(hash(k), newCapacity);
					if (_key_table[index] == null) {
						insertInitial(index, k, oldTableV[i][j]);
					} else {
						this.insert(index, k, oldTableV[i][j]);
					}
				}

				// reuse the old bucket arrays, see {@link #insert(int, int, int)}
				int half = i >>> 1;
				// Key and value arrays are parked as a pair, so the slot's parallel arrays stay
				// the same length.
				if (_key_table[half] == null) {
					_key_table[half] = oldTableK[i];
					_value_table[half] = oldTableV[i];
				}
			}
		}

		threshold = (int)(newCapacity * loadFactor);
		this.modCount++;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns index for hash code h. So its in the range of [0 .. length - 1]
	 */
	private static final int indexFor(int h, int length) {
		return h & (length - 1);
	}

	/**
	 * Returns _no_entry_value when the key is absent.
	 */
	public int get(int key) {
		int index = indexFor(hash(key), _value_table.length);
		if (_len[index] == 0) {
			return _no_entry_value;
		}

		// buckets are unsorted, so the whole bucket has to be searched
		for (int j = _len[index] - 1; j >= 0; j--) {
			if (_key_table[index][j] == key) {
				return _value_table[index][j];
			}
		}

		return _no_entry_value;
	}

	@Override
	public int get(int key, int defaultValue) {
		// As get(int), but an absent key yields defaultValue instead of _no_entry_value.
		int index = indexFor(hash(key), _value_table.length);
		if (_len[index] == 0) {
			return defaultValue;
		}

		// buckets are unsorted, so the whole bucket has to be searched
		for (int j = _len[index] - 1; j >= 0; j--) {
			if (_key_table[index][j] == key) {
				return _value_table[index][j];
			}
		}

		return defaultValue;
	}

	/**
	 * Function used internally for inserting a mapping into the map without resizing
	 */
	private final void insert(int index, int k, int v) {
		int l = _len[index];
		// Both arrays are grown together, so testing the key array's length covers the value array
		// too.
		if (l == _key_table[index].length) {
			final int ll = l << 1;

			// ->firstly, set up the _key_table
			final int[] okt = _key_table[index];
			int[] nkt = new int[ll];
			System.arraycopy(okt, 0, nkt, 0, l);
			nkt[l] = k;
			_key_table[index] = nkt;

			// ->afterwards, set up the _value_table
			final int[] ovt = _value_table[index];
			int[] nvt = new int[ll];
			System.arraycopy(ovt, 0, nvt, 0, l);
			nvt[l] = v;
			_value_table[index] = nvt;

			_len[index]++;

			// -> hand the old bucket arrays to the slot at half the index, if that slot has none yet
			index = index >>> 1;
			if (_key_table[index] == null) {
				_key_table[index] = okt;
				_value_table[index] = ovt;
			}
		} else {
			// -> just do a simple insert
			_key_table[index][l] = k;
			_value_table[index][l] = v;
			_len[index]++;
		}
	}

	/**
	 * Returns the replaced value, or _no_entry_value when the key is new.
	 */
	public int put(int key, int value) {
		int index = indexFor(hash(key), _key_table.length);
		// A null slot cannot contain key, so no search is needed on this path.
		if (_key_table[index] == null) {
			// The check uses size + 1, so the table grows on the put that would reach the
			// threshold.
			if (size + 1 >= threshold) {
				// -> firstly, resize
				resize(_key_table.length << 1);

				// -> index is changed, so ..
				index = indexFor(hash(key), _key_table.length);

				// -> the new slot may already hold a bucket array after resize
				if (_key_table[index] != null) {
					// now, we simply insert
					insert(index, key, value);
					modCount++;
					size++;
					return _no_entry_value;
				}
			}
			// -> just insert element
			insertInitial(index, key, value);
			modCount++;
			size++;
			return _no_entry_value;
		}
		// buckets are unsorted, so the whole bucket has to be searched
		for (int j = _len[index] - 1; j >= 0; --j) {
			if (_key_table[index][j] == key) {
				// Putting the value already stored returns it and leaves modCount alone.
				if (_value_table[index][j] == value) {
					return value;
				}
				int oldValue = _value_table[index][j];
				_value_table[index][j] = value;
				modCount++;
				return oldValue;
			}
		}

		// A key that was replaced above never triggers growth.
		if (size + 1 >= threshold) {
			// -> firstly, resize
			resize(_key_table.length << 1);

			// -> index is changed, so ..
			index = indexFor(hash(key), _key_table.length);

			// -> the new slot may have no bucket array after resize
			if (_key_table[index] == null) {
				// insert needs existing arrays, so a slot left null by the resize is created here.
				insertInitial(index, key, value);
				modCount++;
				size++;
				return _no_entry_value;
			}
		}

		// -> just insert element
		insert(index, key, value);
		modCount++;
		size++;
		return _no_entry_value;
	}

	/**
	 * Returns the removed value, or _no_entry_value when the key is absent.
	 */
	public int remove(int key) {
		int index = indexFor(hash(key), _key_table.length);
		if (this._len[index] == 0) {
			return _no_entry_value;
		}

		// -> we just need to search the bucket
		int last = this._len[index] - 1;
		for (int j = last; j >= 0; j--) {
			if (this._key_table[index][j] == key) {
				// -> value to remove
				int oldValue = this._value_table[index][j];

				// -> copy the last entry to "j" and shorten the bucket
				if (j != last) {
					_value_table[index][j] = _value_table[index][last];
					_key_table[index][j] = _key_table[index][last];
				}
				_len[index]--;

				modCount++;
				size--;

				return oldValue;
			}
		}
		return _no_entry_value;
	}

	public void putAll(final IntIntMap t) {
		t.foreach(new IntIntWalker() {
			@Override
			public boolean walk(int k, int v) {
				put(k, v);
				return true;
			}
		});
	}

	public void clear() {
		// Slots keep their arrays, so later puts to them go through insert.
		for (int i = _value_table.length - 1; i >= 0; i--) {
			_len[i] = 0;
		}

		size = 0;
		modCount++;
	}

	public boolean containsKey(int key) {
		int index = indexFor(hash(key), _key_table.length);
		if (_len[index] == 0) {
			return false;
		}

		for (int j = _len[index] - 1; j >= 0; j--) {
			if (_key_table[index][j] == key) {
				return true;
			}
		}
		return false;
	}

	public boolean containsValue(int value) {
		// Values are not hashed, so this scans every bucket.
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

	public boolean foreach(IntIntWalker w) {
		if (this.size == 0) {
			// nothing to walk
			return true;
		}
		for (int i = _key_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					if (!w.walk(_key_table[i][j], _value_table[i][j])) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Same slot and bucket order as cloneValues, so the i-th key and the i-th value form an entry
	 * as long as the map is unchanged in between.
	 */
	public IntList cloneKeys() {
		IntArrayList keys = new IntArrayList(this.size);
		if (this.size == 0) {
			return keys;
		}

		for (int i = _key_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					keys.add(_key_table[i][j]);
				}
			}
		}

		return keys;
	}

	/**
	 * Same order as cloneKeys, entry by entry.
	 */
	public IntList cloneValues() {
		IntArrayList values = new IntArrayList(this.size);
		if (this.size == 0) {
			return values;
		}

		for (int i = _value_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					values.add(_value_table[i][j]);
				}
			}
		}

		return values;
	}

	public IntIntIterator iterator() {
		return new InternalIterator();
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		foreach(new IntIntWalker() {

			@Override
			public boolean walk(int key, int value) {
				sb.append(key + " : " + value + "\n");
				return true;
			}

		});
		return sb.toString();
	}

	protected class InternalIterator implements IntIntIterator {

		/** The iterator current modification count field, used for to get exception on concurrent map changes */
		protected int modCount = IntIntHashMap.this.modCount;

		/** The iterator pull-state field, set on "false", on each "next()" call */
		protected boolean _found;

		/** The iterator hash index field. */
		protected int hashIndex = IntIntHashMap.this._key_table.length;

		/** The iterator bucket current index field. */
		protected int pos = -1;

		/**
		 * Visits slots from the highest index down, and each bucket from its last entry to its
		 * first.
		 */
		public boolean next() {
			_found = false;

			if (IntIntHashMap.this.modCount != this.modCount) {
				throw new ConcurrentModificationException();
			}

			if (this.pos > 0) {
				this.pos--;
				this._found = true;
				return true;
			}
			this.hashIndex--;
			while (this.hashIndex >= 0) {
				if (IntIntHashMap.this._len[this.hashIndex] != 0) {
					this.pos = IntIntHashMap.this._len[this.hashIndex] - 1;
					if (this.pos != -1) {
						this._found = true;
						return true;
					}
				}
				this.hashIndex--;
			}

			return false;
		}

		public void remove() {
			if (!this._found) {
				throw new IllegalStateException();
			}

			if (IntIntHashMap.this.modCount != this.modCount) {
				throw new ConcurrentModificationException();
			}

			assert this.hashIndex >= 0;

			this._found = false;

			// -> copy the last (already visited) entry to "pos" and shorten the bucket
			int last = --IntIntHashMap.this._len[this.hashIndex];
			// Entries above pos were already visited, so moving the last one into pos neither
			// repeats nor skips an entry.
			if (last != this.pos) {
				IntIntHashMap.this._value_table[this.hashIndex][this.pos] = IntIntHashMap.this._value_table[this.hashIndex][last];
				IntIntHashMap.this._key_table[this.hashIndex][this.pos] = IntIntHashMap.this._key_table[this.hashIndex][last];
			}

			IntIntHashMap.this.size--;
			// Resyncs this iterator so it can go on, while other iterators over the map now fail.
			this.modCount = ++IntIntHashMap.this.modCount;
		}

		/**
		 * Valid only after next() returned true and before remove().
		 */
		public int key() {
			if (!this._found) {
				throw new IllegalStateException();
			}

			return IntIntHashMap.this._key_table[this.hashIndex][this.pos];
		}

		public int value() {
			if (!this._found) {
				throw new IllegalStateException();
			}

			return IntIntHashMap.this._value_table[this.hashIndex][this.pos];
		}
	}
}
