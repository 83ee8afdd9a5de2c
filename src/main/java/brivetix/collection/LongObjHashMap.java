/*
 * Maps primitive long keys to non-null object values by separate chaining. Each bucket is a pair
 * of parallel key and value arrays, with its live count in _len. hash mixes the key, and indexFor
 * masks it into a power-of-two table. put and putIfAbsent double the table through resize when
 * size + 1 reaches threshold, then place the entry with insertInitial for an unused slot or insert
 * for an existing one. Removal swaps the bucket's last entry into the freed position. modCount
 * changes on every structural change so InternalIterator can fail fast.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class LongObjHashMap<V> implements LongObjMap<V> {

	/**
	 * Must be a power of two because indexFor masks with length - 1; the default table of 16 slots
	 * gets a threshold of 12.
	 */
	final static int DEFAULT_INITIAL_CAPACITY = 16;
	/**
	 * Largest power of two an int holds; once the table reaches it, resize stops doubling.
	 */
	final static int MAXIMUM_CAPACITY = 1 << 30;
	final static float DEFAULT_LOAD_FACTOR = 0.75f;

	protected int size = 0;
	/**
	 * Bumped on each structural change and on value replacement; InternalIterator compares it
	 * against its own copy to detect outside changes.
	 */
	protected volatile int modCount = 0;

	public final int getModCount() {
		return modCount;
	}

	protected final float loadFactor;
	/**
	 * Size at which the next new key doubles the table; puts compare size + 1 against it before
	 * inserting.
	 */
	protected int threshold;
	/**
	 * _len[i] counts the live entries of bucket i; array positions at or past it are stale and
	 * ignored.
	 */
	protected int[] _len;
	/**
	 * Key j of bucket i belongs to value j of bucket i. A slot can hold arrays while its count is
	 * 0, after removal, clear or parking of reused arrays, so null slots and zero counts are
	 * checked separately.
	 */
	protected long[][] _key_table;
	protected Object[][] _value_table;

	/**
	 * Leaves threshold at 0 and all tables null, so the caller must allocate them before any other
	 * method runs.
	 */
	protected LongObjHashMap(final float load_factor) {
		this.loadFactor = load_factor;
	}

	public LongObjHashMap(final int capacity, final float _loadFactor) {

		if (capacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
		int _capacity = capacity;
		if (capacity > MAXIMUM_CAPACITY)
			_capacity = MAXIMUM_CAPACITY;
		if (_loadFactor <= 0 || Float.isNaN(_loadFactor))
			throw new IllegalArgumentException("Illegal load factor: " + _loadFactor);

		// Find a power of 2 >= capacity
		int c = 1;
		while (c < _capacity)
			c <<= 1;

		loadFactor = _loadFactor;
		threshold = (int) (c * _loadFactor);

		_len = new int[c];
		_key_table = new long[c][];
		_value_table = new Object[c][];
	}

	public LongObjHashMap(final int _capacity) {
		this(_capacity, DEFAULT_LOAD_FACTOR);
	}

	public LongObjHashMap() {
		loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);

		_len = new int[DEFAULT_INITIAL_CAPACITY];
		_key_table = new long[DEFAULT_INITIAL_CAPACITY][];
		_value_table = new Object[DEFAULT_INITIAL_CAPACITY][];
	}

	public LongObjHashMap(LongObjMap<? extends V> map) {
		// Sizes the table so the source fits below threshold: 100 entries give 134, rounded up to
		// 256 slots with threshold 192. Entries then go straight into buckets without threshold
		// checks or modCount changes, and size is set up front because the source keys are
		// distinct.
		this(
				Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1,
						DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
		size = map.size();
		LongObjIterator<? extends V> iterator = map.iterator();
		int _capacity = _key_table.length;
		while (iterator.next()) {
			long key = iterator.key();
			int hash = hash(key);
			int idx = indexFor(hash, _capacity);
			if (_key_table[idx] == null) {
				insertInitial(idx, key, iterator.value());
			} else {
				insert(idx, key, iterator.value());
			}
		}
	}

	/**
	 * Applies a supplemental hash function to the low 32 bits of the key.
	 * This is critical because the table uses power-of-two lengths, that
	 * otherwise encounter collisions for keys that do not differ in lower bits.
	 */
	private static int hash(long k) {
		// Only the low 32 bits take part, so keys that differ only in their high 32 bits always
		// land in the same bucket.
		int h = (int) k;
		h += ((h << 15) ^ 0xffffcd7d);
		h ^= (h >>> 10);
		h += (h << 3);
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}

	/**
	 * Starts a bucket with fresh four-entry arrays and replaces whatever the slot held; every
	 * caller uses it only on a null slot.
	 */
	protected final void insertInitial(final int idx, final long key, final Object value) {
		_key_table[idx] = new long[4];
		_key_table[idx][0] = key;
		_value_table[idx] = new Object[4];
		_value_table[idx][0] = value;
		_len[idx] = 1;
	}

	/**
	 * Rehashes every live entry into tables of newCapacity slots, which callers pass as double the
	 * current length.
	 */
	protected final void resize(int newCapacity) {

		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		int[] _len_old = _len;
		_len = new int[newCapacity];
		long[][] _key_table_old = _key_table;
		_key_table = new long[newCapacity][];
		Object[][] _value_table_old = _value_table;
		_value_table = new Object[newCapacity][];

		for (int i = _key_table_old.length - 1; i >= 0; i--) {
			if (_len_old[i] != 0) {
				for (int j = _len_old[i] - 1; j >= 0; j--) {
					long key = _key_table_old[i][j];
					int hash = hash(key);
					int idx = indexFor(hash, newCapacity);
					if (_key_table[idx] == null) {
						insertInitial(idx, key, _value_table_old[i][j]);
					} else {
						insert(idx, key, _value_table_old[i][j]);
					}
					// Clearing the old value lets the emptied arrays be parked below without
					// keeping values reachable.
					_value_table_old[i][j] = null;
				}
				// reuse the emptied bucket arrays in a still unused slot
				int newIdx = i >>> 1;
				// A later insert into the parked slot appends from count 0 into these arrays
				// instead of allocating new ones.
				if (_key_table[newIdx] == null) {
					_key_table[newIdx] = _key_table_old[i];
					_value_table[newIdx] = _value_table_old[i];
				}
			}
		}

		threshold = (int) (newCapacity * loadFactor);
		// Bumped so any open iterator fails on its next call instead of reading the replaced
		// tables.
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
	 * Works only for power-of-two lengths: hash 0x2B with length 16 gives 0xB, slot 11.
	 */
	protected final static int indexFor(final int h, final int length) {
		return h & (length - 1);
	}

	@Override
	public V get(final long key) {

		int hash = hash(key);
		int idx = indexFor(hash, _value_table.length);

		// A zero count covers both a null slot and arrays left with no live entries.
		if (_len[idx] == 0)
			return null;

		for (int i = _len[idx] - 1; i >= 0; i--) {
			if (_key_table[idx][i] == key) {
				return (V) _value_table[idx][i];
			}
		}

		return null;
	}

	/**
	 * Appends at the bucket's current count. When the arrays are full they double, e.g. four
	 * entries grow to eight with the new one at index 4, and the old arrays, values cleared, are
	 * parked at idx >>> 1 if that slot is null.
	 */
	protected final void insert(final int idx, final long key, final Object value) {

		final int pos = _len[idx];

		if (pos == _key_table[idx].length) {
			int newLen = pos << 1;
			long[] oldKeys = _key_table[idx];
			{
				long[] newArray = new long[newLen];
				System.arraycopy(oldKeys, 0, newArray, 0, pos);
				newArray[pos] = key;
				_key_table[idx] = newArray;
			}
			{
				Object[] array = _value_table[idx];
				Object[] newArray = new Object[newLen];
				System.arraycopy(array, 0, newArray, 0, pos);
				newArray[pos] = value;
				_value_table[idx] = newArray;

				for (int i = 0; i < pos; i++) {
					array[i] = null;
				}

				// keep the replaced arrays in a still unused slot for reuse
				int newIdx = idx >>> 1;
				if (_key_table[newIdx] == null) {
					_key_table[newIdx] = oldKeys;
					_value_table[newIdx] = array;
				}
			}
			_len[idx]++;
		} else {
			_key_table[idx][pos] = key;
			_value_table[idx][pos] = value;
			_len[idx]++;
		}
	}

	@Override
	public V put(final long key, final V value) {

		// With null values rejected, a null from get means the key is absent.
		if (value == null)
			throw new NullPointerException();

		int hash = hash(key);
		int idx = indexFor(hash, _key_table.length);

		int _capacity = _key_table.length;

		// A null slot means the key cannot be present, so growth is checked without scanning.
		if (_key_table[idx] == null) {
			// With the default table, the put that would make size 12 doubles it to 32 slots with
			// threshold 24.
			if ((size + 1) >= threshold) {
				resize(_capacity << 1);
				// After doubling, the slot may hold arrays from other entries or parked reuse, so
				// insert is chosen over insertInitial.
				idx = indexFor(hash, _key_table.length);
				if (_key_table[idx] != null) {
					insert(idx, key, value);
					modCount++;
					size++;
					return null;
				}
			}
			insertInitial(idx, key, value);
			modCount++;
			size++;
			return null;
		}

		for (int i = _len[idx] - 1; i >= 0; i--) {
			if (_key_table[idx][i] == key) {
				// Storing the same reference again is not counted as a change, so iterators stay
				// valid.
				if (_value_table[idx][i] == value)
					return value;
				Object old = _value_table[idx][i];
				_value_table[idx][i] = value;
				modCount++;
				return (V) old;
			}
		}

		// The key scan runs first so that replacing a value never triggers growth.
		if ((size + 1) >= threshold) {
			resize(_capacity << 1);
			idx = indexFor(hash, _key_table.length);
			if (_key_table[idx] == null) {
				insertInitial(idx, key, value);
				modCount++;
				size++;
				return null;
			}
		}

		insert(idx, key, value);
		modCount++;
		size++;

		return null;
	}

	@Override
	public V putIfAbsent(final long key, final V value) {

		if (value == null)
			throw new NullPointerException();

		int hash = hash(key);
		int idx = indexFor(hash, _key_table.length);

		int _capacity = _key_table.length;

		if (_key_table[idx] == null) {
			if ((size + 1) >= threshold) {
				resize(_capacity << 1);
				idx = indexFor(hash, _key_table.length);
				if (_key_table[idx] != null) {
					insert(idx, key, value);
					modCount++;
					size++;
					return null;
				}
			}
			insertInitial(idx, key, value);
			modCount++;
			size++;
			return null;
		}

		for (int i = _len[idx] - 1; i >= 0; i--) {
			if (_key_table[idx][i] == key) {
				return (V) _value_table[idx][i];
			}
		}

		if ((size + 1) >= threshold) {
			resize(_capacity << 1);
			idx = indexFor(hash, _key_table.length);
			if (_key_table[idx] == null) {
				insertInitial(idx, key, value);
				modCount++;
				size++;
				return null;
			}
		}

		insert(idx, key, value);
		modCount++;
		size++;

		return null;
	}

	@Override
	public V remove(final long key) {

		int hash = hash(key);
		int idx = indexFor(hash, _key_table.length);

		if (_len[idx] == 0)
			return null;

		int last = _len[idx] - 1;
		int i = last;
		while (i >= 0) {
			if (_key_table[idx][i] == key) {
				Object old = _value_table[idx][i];
				// The bucket's last entry moves into the freed position, so bucket order is not
				// kept; its old value slot is nulled, while the stale key there lies past the
				// count.
				if (i == last) {
					_value_table[idx][i] = null;
				} else {
					_value_table[idx][i] = _value_table[idx][last];
					_value_table[idx][last] = null;
					_key_table[idx][i] = _key_table[idx][last];
				}
				_len[idx]--;
				modCount++;
				size--;
				return (V) old;
			}
			i--;
		}
		return null;
	}

	@Override
	public void putAll(final LongObjMap<V> map) {
		map.foreach(new LongObjWalker<V>() {

			@Override
			public boolean walk(final long key, final V value) {
				put(key, value);
				return true;
			}
		});
	}

	@Override
	public void clear() {

		for (int i = _value_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				int j = _len[i] - 1;
				while (j >= 0) {
					_value_table[i][j] = null;
					j--;
				}
				_len[i] = 0;
			}
		}

		size = 0;
		modCount++;
	}

	@Override
	public boolean containsKey(final long key) {

		int hash = hash(key);
		int idx = indexFor(hash, _key_table.length);

		if (_len[idx] == 0)
			return false;

		for (int i = _len[idx] - 1; i >= 0; i--) {
			if (_key_table[idx][i] == key) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean containsValue(final V value) {

		// Every live entry is compared with equals in a full scan; the argument must be non-null.
		if (value == null)
			throw new NullPointerException();

		for (int i = _value_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					if (_value_table[i][j].equals(value)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public boolean foreach(final LongObjWalker<V> walker) {

		if (size == 0)
			return true;

		for (int i = _key_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					if (!walker.walk(_key_table[i][j], (V) _value_table[i][j]))
						return false;
				}
			}
		}

		return true;
	}

	@Override
	public LongList cloneKeys() {

		final LongArrayList dst = new LongArrayList(size);

		if (size == 0)
			return dst;

		for (int i = _key_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					dst.add(_key_table[i][j]);
				}
			}
		}

		return dst;
	}

	@Override
	public ObjList<V> cloneValues() {

		final ObjArrayList<V> dst = new ObjArrayList<V>(size);

		if (size == 0)
			return dst;

		for (int i = _value_table.length - 1; i >= 0; i--) {
			if (_len[i] != 0) {
				for (int j = _len[i] - 1; j >= 0; j--) {
					dst.add((V) _value_table[i][j]);
				}
			}
		}

		return dst;
	}

	@Override
	public LongObjIterator<V> iterator() {
		return new InternalIterator();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		foreach(new LongObjWalker<V>() {

			@Override
			public boolean walk(final long key, final V v) {
				sb.append(key + " : " + v.toString() + "\n");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Walks in foreach order, with hashIndex naming the bucket and pos the entry. It throws
	 * ConcurrentModificationException once the map changes other than through its own remove.
	 */
	protected class InternalIterator implements LongObjIterator<V> {

		protected int modCount = LongObjHashMap.this.modCount;
		protected boolean _found;
		protected int hashIndex = _key_table.length;
		protected int pos = -1;

		@Override
		public boolean next() {
			_found = false;
			if (LongObjHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();
			// Steps down within the current bucket; when pos reaches 0, the search moves to the
			// next lower non-empty bucket and starts at its last entry.
			if (pos > 0) {
				pos--;
				_found = true;
				return true;
			}
			hashIndex--;
			while (hashIndex >= 0) {
				if (_len[hashIndex] != 0) {
					pos = _len[hashIndex] - 1;
					if (pos != -1) {
						_found = true;
						return true;
					}
				}
				hashIndex--;
			}
			return false;
		}

		@Override
		public long key() {
			// Needs a preceding next that returned true and no remove since then.
			if (!_found)
				throw new IllegalStateException();
			return _key_table[hashIndex][pos];
		}

		@Override
		public V value() {
			if (!_found)
				throw new IllegalStateException();
			return (V) _value_table[hashIndex][pos];
		}

		@Override
		public void remove() {

			if (!_found)
				throw new IllegalStateException();
			if (LongObjHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();
			assert (hashIndex >= 0);

			_found = false;

			// Because the moved entry was already visited, the following next continues at pos - 1
			// with nothing skipped or repeated: in a bucket of 3 at pos 1, entry 2 moves to 1, the
			// count becomes 2 and next yields pos 0.
			int i = --_len[hashIndex];
			if (i == pos) {
				_value_table[hashIndex][pos] = null;
			} else {
				// the last entry, already visited, moves into pos
				_value_table[hashIndex][pos] = _value_table[hashIndex][i];
				_value_table[hashIndex][i] = null;
				_key_table[hashIndex][pos] = _key_table[hashIndex][i];
			}
			size--;
			// Copying the new map count keeps this iterator valid while other open iterators fail.
			modCount = ++LongObjHashMap.this.modCount;
		}
	}
}
