/*
 * Maps int keys to long values using a power-of-two array of buckets, where each bucket is a pair
 * of parallel key and value arrays whose first _len[i] slots hold its entries. Keys are mixed by
 * hash and masked by indexFor to pick a bucket, and put, get, remove, containsKey and the iterator
 * all find an entry by scanning that one bucket. Absent keys yield the sentinel value, which must
 * not be positive. Every structural change bumps modCount, so InternalIterator can detect changes
 * made outside it.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class IntLongHashMap implements IntLongMap {
	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final int MAXIMUM_CAPACITY = 1 << 30;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	protected int size = 0;
	/**
	 * put resizes when size + 1 reaches threshold; once capacity is at MAXIMUM_CAPACITY, threshold
	 * is set to Integer.MAX_VALUE.
	 */
	protected int threshold;
	protected final float loadFactor;
	protected volatile int modCount = 0;

	/**
	 * _len[i] is the entry count of bucket i; slots past it in the bucket arrays are leftovers
	 * that every scan ignores, and a non-null bucket array with _len 0 is an empty bucket whose
	 * storage insert reuses.
	 */
	protected int[] _len;
	protected int[][] _key_table;
	protected long[][] _value_table;
	protected final long _no_entry_value;

	public final int getModCount() {
		return modCount;
	}

	/**
	 * Leaves the tables and threshold unassigned, so a subclass must set _len, _key_table,
	 * _value_table and threshold before any other call.
	 */
	protected IntLongHashMap(float loadFactor, final long no_entry_value) {
		this.loadFactor = loadFactor;
		_no_entry_value = no_entry_value;
	}

	public IntLongHashMap(int initialCapacity,
						  float loadFactor,
						  final long no_entry_value
	) {
		// Zero and negative sentinels are accepted; positive ones are rejected.
		if (no_entry_value > 0)
			throw new RuntimeException("invalid no entry value");
		if (initialCapacity < 0) {
			throw new IllegalArgumentException(
					"Illegal initial capacity: " + initialCapacity
			);
		}
		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			throw new IllegalArgumentException(
					"Illegal load factor: " + loadFactor
			);
		}
		// Rounds up to a power of two so indexFor can mask instead of dividing: 20 becomes 32
		// buckets with threshold 24 at load factor 0.75, and 0 becomes 1 bucket with threshold 0.
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		threshold = (int) (capacity * loadFactor);
		_len = new int[capacity];
		_key_table = new int[capacity][];
		_value_table = new long[capacity][];
		_no_entry_value = no_entry_value;
	}

	public IntLongHashMap(int initialCapacity, final long no_entry_value) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
	}

	public IntLongHashMap(final long no_entry_value) {
		if (no_entry_value > 0)
			throw new RuntimeException("invalid no entry value");
		loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		_len = new int[DEFAULT_INITIAL_CAPACITY];
		_key_table = new int[DEFAULT_INITIAL_CAPACITY][];
		_value_table = new long[DEFAULT_INITIAL_CAPACITY][];
		_no_entry_value = no_entry_value;
	}

	public IntLongHashMap() {
		this(Long.MIN_VALUE);
	}

	public IntLongHashMap(IntLongMap m) {
		// Sizes the table so m's entries fit below the threshold: 100 entries give 134, which
		// rounds up to 256 buckets with threshold 192.
		this(
				Math.max(
						(int) (m.size() / DEFAULT_LOAD_FACTOR) + 1,
						DEFAULT_INITIAL_CAPACITY
				),
				DEFAULT_LOAD_FACTOR,
				m.no_entry_value()
		);
		// Entries are placed directly, with no key search and no threshold check, so size is set
		// once up front from m.
		size = m.size();
		IntLongIterator i = m.iterator();
		int capacity = _key_table.length;
		while (i.next()) {
			int key = i.key();
			int index = indexFor(hash(key), capacity);
			if (_key_table[index] == null)
				insertInitial(index, key, i.value());
			else
				insert(index, key, i.value());
		}
	}

	/**
	 * Mixes all the bits of the key into the low bits, because indexFor keeps only the low bits;
	 * without mixing, keys that differ only in their high bits would share a bucket.
	 */
	private static int hash(int h) {
		h = h + ((h << 15) ^ 0xffffcd7d);
		h = h ^ (h >>> 10);
		h = h + (h << 3);
		h = h ^ (h >>> 6);
		h = h + (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}

	@Override
	public long no_entry_value() {
		return _no_entry_value;
	}

	/**
	 * Gives a null slot fresh four-slot arrays holding one entry; every caller checks that the
	 * slot is null first, since an existing array would be replaced.
	 */
	private final void insertInitial(int index, int key, long value) {
		_key_table[index] = new int[4];
		_key_table[index][0] = key;
		_value_table[index] = new long[4];
		_value_table[index][0] = value;
		_len[index] = 1;
	}

	private final void resize(int newCapacity) {
		// At MAXIMUM_CAPACITY the table is left unchanged and threshold is raised to
		// Integer.MAX_VALUE.
		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}
		int[] oldLen = _len;
		_len = new int[newCapacity];
		int[][] oldKeyTable = _key_table;
		_key_table = new int[newCapacity][];
		long[][] oldValueTable = _value_table;
		_value_table = new long[newCapacity][];
		// Buckets are walked from the top down, so each old bucket is fully rehashed before its
		// arrays are parked at i >>> 1, which is never above i. Doubling uses one more hash bit: a
		// hash whose low five bits are 21 sat in bucket 5 of 16 and moves to bucket 21 of 32.
		for (int i = oldKeyTable.length - 1; i >= 0; --i) {
			if (oldLen[i] == 0)
				continue;
			for (int j = oldLen[i] - 1; j >= 0; --j) {
				int key = oldKeyTable[i][j];
				int index = indexFor(hash(key), newCapacity);
				if (_key_table[index] == null) {
					insertInitial(index, key, oldValueTable[i][j]);
				} else {
					insert(index, key, oldValueTable[i][j]);
				}
			}
			// reuse the old bucket arrays as spare storage for an empty slot
			int i2 = i >>> 1;
			// The parked arrays keep their old contents, but _len for that slot is 0, so they read
			// as empty and insert overwrites them from position 0.
			if (_key_table[i2] == null) {
				_key_table[i2] = oldKeyTable[i];
				_value_table[i2] = oldValueTable[i];
			}
		}
		threshold = (int) (newCapacity * loadFactor);
		// Iterators created before the resize see the changed modCount and fail on their next
		// step.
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
	 * Requires length to be a power of two; the mask then yields a bucket in 0..length-1 even for
	 * negative hashes.
	 */
	private static final int indexFor(final int h, final int length) {
		return h & (length - 1);
	}

	@Override
	public long get(int key) {
		int capacity = _value_table.length;
		int index = indexFor(hash(key), capacity);
		if (_len[index] == 0)
			return _no_entry_value;
		int j = _len[index] - 1;
		while (j >= 0) {
			if (_key_table[index][j] == key) {
				return _value_table[index][j];
			}
			--j;
		}
		return _no_entry_value;
	}

	@Override
	public long get(int key, long default_value) {
		int capacity = _value_table.length;
		int index = indexFor(hash(key), capacity);
		if (_len[index] == 0)
			return default_value;
		int j = _len[index] - 1;
		while (j >= 0) {
			if (_key_table[index][j] == key) {
				return _value_table[index][j];
			}
			--j;
		}
		return default_value;
	}

	/**
	 * Appends at position _len[index], so the slot's arrays must already exist. When the bucket is
	 * full, both arrays double (4 to 8, for example), and the outgrown pair is parked at index >>>
	 * 1 if that slot is still null.
	 */
	private final void insert(int index, int key, long value) {
		int oldCapacity = _len[index];
		if (oldCapacity == _key_table[index].length) {
			int newCapacity = oldCapacity << 1;
			int[] oldKey = _key_table[index];
			int[] newKey = new int[newCapacity];
			System.arraycopy(oldKey, 0, newKey, 0, oldCapacity);
			newKey[oldCapacity] = key;
			long[] oldValue = _value_table[index];
			long[] newValue = new long[newCapacity];
			System.arraycopy(oldValue, 0, newValue, 0, oldCapacity);
			newValue[oldCapacity] = value;
			_key_table[index] = newKey;
			_value_table[index] = newValue;
			++_len[index];
			int i2 = index >>> 1;
			if (_key_table[i2] == null) {
				_key_table[i2] = oldKey;
				_value_table[i2] = oldValue;
			}
		} else {
			_key_table[index][oldCapacity] = key;
			_value_table[index][oldCapacity] = value;
			++_len[index];
		}
	}

	@Override
	public long put(int key, long value) {
		int capacity = _key_table.length;
		int index = indexFor(hash(key), capacity);
		long old;
		// A null slot holds no entries, so the key is new and no search is needed.
		if (_key_table[index] == null) {
			if (size + 1 >= threshold) {
				resize(_key_table.length << 1);
				capacity = _key_table.length;
				// After doubling, the key's new bucket may already own arrays, either with entries
				// or as parked spares, so the key is appended with insert instead of replacing
				// them.
				index = indexFor(hash(key), capacity);
				if (_key_table[index] != null) {
					insert(index, key, value);
					modCount++;
					size++;
					return _no_entry_value;
				}
			}
			insertInitial(index, key, value);
			modCount++;
			size++;
			return _no_entry_value;
		}
		int j = _len[index] - 1;
		while (j >= 0) {
			if (_key_table[index][j] == key) {
				// Writing back an equal value changes nothing, so modCount is left alone and open
				// iterators stay valid.
				if (_value_table[index][j] == value)
					return value;
				old = _value_table[index][j];
				_value_table[index][j] = value;
				// Replacing a value keeps size the same but still counts as a modification for
				// iterators.
				modCount++;
				return old;
			}
			--j;
		}
		// Reached only for a new key in a bucket that already has arrays; the same growth check
		// runs, and the index is recomputed because the bucket moves when the table doubles.
		if (size + 1 >= threshold) {
			resize(_key_table.length << 1);
			capacity = _key_table.length;
			index = indexFor(hash(key), capacity);
			if (_key_table[index] == null) {
				insertInitial(index, key, value);
				modCount++;
				size++;
				return _no_entry_value;
			}
		}
		insert(index, key, value);
		modCount++;
		size++;
		return _no_entry_value;
	}

	@Override
	public long remove(int key) {
		int capacity = _key_table.length;
		int index = indexFor(hash(key), capacity);
		if (_len[index] == 0)
			return _no_entry_value;
		long old;
		int last = _len[index] - 1;
		int j = last;
		while (j >= 0) {
			if (_key_table[index][j] == key) {
				old = _value_table[index][j];
				if (j != last) {
					_value_table[index][j] = _value_table[index][last];
					_key_table[index][j] = _key_table[index][last];
				}
				--_len[index];
				modCount++;
				size--;
				return old;
			}
			--j;
		}
		return _no_entry_value;
	}

	@Override
	public void putAll(IntLongMap o) {
		o.foreach(
				new IntLongWalker() {
					@Override
					public boolean walk(int key, long value) {
						IntLongHashMap.this.put(key, value);
						return true;
					}
				}
		);
	}

	@Override
	public void clear() {
		int i = _value_table.length - 1;
		while (i >= 0)
			_len[i--] = 0;
		size = 0;
		++modCount;
	}

	@Override
	public boolean containsKey(int key) {
		int capacity = _key_table.length;
		int index = indexFor(hash(key), capacity);
		if (_len[index] == 0)
			return false;
		int j = _len[index] - 1;
		while (j >= 0) {
			if (_key_table[index][j] == key) {
				return true;
			}
			--j;
		}
		return false;
	}

	@Override
	public boolean containsValue(long value) {
		int i = _value_table.length - 1;
		while (i >= 0) {
			if (_len[i] == 0) {
				--i;
				continue;
			}
			int j = _len[i] - 1;
			while (j >= 0) {
				if (_value_table[i][j] == value) {
					return true;
				}
				--j;
			}
			--i;
		}
		return false;
	}

	@Override
	public boolean foreach(IntLongWalker walker) {
		if (size == 0)
			return true;
		int i = _key_table.length - 1;
		while (i >= 0) {
			if (_len[i] == 0) {
				--i;
				continue;
			}
			int j = _len[i] - 1;
			while (j >= 0) {
				if (!walker.walk(_key_table[i][j], _value_table[i][j])) {
					return false;
				}
				--j;
			}
			--i;
		}
		return true;
	}

	@Override
	public IntList cloneKeys() {
		IntArrayList ret = new IntArrayList(size);
		if (size == 0)
			return ret;
		int i = _key_table.length - 1;
		while (i >= 0) {
			if (_len[i] == 0) {
				--i;
				continue;
			}
			int j = _len[i] - 1;
			while (j >= 0) {
				ret.add(_key_table[i][j]);
				--j;
			}
			--i;
		}
		return ret;
	}

	@Override
	public LongList cloneValues() {
		LongArrayList ret = new LongArrayList(size);
		if (size == 0)
			return ret;
		int i = _value_table.length - 1;
		while (i >= 0) {
			if (_len[i] == 0) {
				--i;
				continue;
			}
			int j = _len[i] - 1;
			while (j >= 0) {
				ret.add(_value_table[i][j]);
				--j;
			}
			--i;
		}
		return ret;
	}

	@Override
	public IntLongIterator iterator() {
		return new InternalIterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		foreach(
				new IntLongWalker() {
					@Override
					public boolean walk(int key, long value) {
						sb.append(key + " : " + value + "\n");
						return true;
					}
				}
		);
		return sb.toString();
	}

	/**
	 * Cursor over the same order as foreach, held as bucket hashIndex and slot pos, with hashIndex
	 * starting one past the last bucket. next() must return true before key, value or remove may
	 * be called, and _found enforces this.
	 */
	protected class InternalIterator implements IntLongIterator {
		/**
		 * Snapshot of the map's modCount; any change not made through this iterator's remove makes
		 * the next call throw ConcurrentModificationException.
		 */
		protected int modCount = IntLongHashMap.this.modCount;
		protected boolean _found;
		protected int hashIndex = _key_table.length;
		protected int pos = -1;

		@Override
		public boolean next() {
			_found = false;
			if (IntLongHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();
			// Within a bucket, step down one slot; at slot 0, move to the next lower non-empty
			// bucket and start at its last slot.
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
				pos = _len[hashIndex] - 1;
				if (pos != -1) {
					_found = true;
					return true;
				}
				--hashIndex;
			}
			return false;
		}

		@Override
		public void remove() {
			if (!_found)
				throw new IllegalStateException();
			if (IntLongHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();
			assert (hashIndex >= 0);
			_found = false;
			// Moves the bucket's last entry into pos. That entry sits above pos, so it was already
			// returned, and next() continues at pos - 1, so nothing is visited twice or skipped.
			int last = --_len[hashIndex];
			if (last != pos) {
				_value_table[hashIndex][pos] = _value_table[hashIndex][last];
				_key_table[hashIndex][pos] = _key_table[hashIndex][last];
			}
			--size;
			// Adopts the map's new count so this iterator can keep going while other iterators
			// over the same map fail.
			modCount = ++IntLongHashMap.this.modCount;
		}

		@Override
		public int key() {
			if (!_found)
				throw new IllegalStateException();
			return _key_table[hashIndex][pos];
		}

		@Override
		public long value() {
			if (!_found)
				throw new IllegalStateException();
			return _value_table[hashIndex][pos];
		}
	}
}
