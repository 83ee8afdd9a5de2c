/*
 * Maps primitive short keys to object values in a power-of-two table of buckets; each bucket is a
 * short key array and an Object value array at the same index, with its live count in _len. A
 * lookup hashes the key, masks it with indexFor to pick a bucket, and scans that bucket's first
 * _len slots from the end. New keys go through insertInitial for an unallocated bucket or insert
 * to append, and put and putIfAbsent double the table through resize when size+1 reaches
 * threshold. modCount rises on structural changes and value replacement, and InternalIterator
 * checks it to detect changes made outside itself.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ShortObjHashMap<V> implements ShortObjMap<V>
{
	final static int DEFAULT_INITIAL_CAPACITY = 16;
	final static int MAXIMUM_CAPACITY = 1 << 30;
	final static float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * Entry count at which adding a new key makes put or putIfAbsent double the table, e.g. 16 *
	 * 0.75 = 12.
	 */
	protected int threshold;
	protected final float loadFactor;
	protected int size = 0;
	/**
	 * Bumped by each structural change so iterators created earlier fail fast.
	 */
	protected volatile int modCount = 0;

	/**
	 * Number of live entries per bucket; slots at or above it are ignored even when the bucket
	 * arrays hold stale data.
	 */
	protected int [] _len;
	/**
	 * Per-bucket key arrays, null until a bucket is first used; they may be longer than _len says.
	 */
	protected short [][] _key_table;
	protected Object [][] _value_table;

	public final int getModCount() {return modCount;}

	/**
	 * Leaves threshold at 0 and all tables null, so they must be allocated before any map
	 * operation.
	 */
	protected ShortObjHashMap(float loadFactor)
	{
		this.loadFactor = loadFactor;
	}

	public ShortObjHashMap (int initialCapacity, float loadFactor)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException ("Illegal initial capacity: " + initialCapacity);

		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;

		if (loadFactor <= 0 || Float.isNaN (loadFactor))
			throw new IllegalArgumentException ("Illegal load factor: " + loadFactor);

		// Rounds up to the next power of two so indexFor can mask instead of divide, e.g. 20
		// becomes 32 and 0 becomes 1.
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;

		this.loadFactor = loadFactor;
		threshold = (int) (capacity * loadFactor);
		_len = new int [capacity];
		_key_table = new short [capacity][];
		_value_table = new Object [capacity][];
	}

	public ShortObjHashMap (int initialCapacity)
	{
		this (initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public ShortObjHashMap()
	{
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		_len = new int [DEFAULT_INITIAL_CAPACITY];
		_key_table = new short [DEFAULT_INITIAL_CAPACITY][];
		_value_table = new Object [DEFAULT_INITIAL_CAPACITY][];
	}

	public ShortObjHashMap (ShortObjMap<? extends V> m)
	{
		// Sizes the table so m fits without a resize, e.g. 100 entries gives 100 / 0.75 + 1 = 134,
		// rounded to 256 with threshold 192.
		this (Math.max ((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);

		// Size is set up front because the loop below inserts directly and never updates it.
		size = m.size();
		ShortObjIterator<? extends V> it = m.iterator();
		int capacity = _key_table.length;

		while (it.next()) {
			short key = it.key();
			int index = indexFor (hash (key), capacity);

			if (_key_table[index] == null)
				insertInitial (index, key, it.value());
			else
				insert (index, key, it.value());
		}
	}

	// bit-mixing of the key so that close keys spread over the buckets
	private static int hash (short key)
	{
		int h;
		{
			// The short is sign-extended to int when used in the arithmetic below, so negative
			// keys mix their high bits too.
			short x = key;
			h = x + ((x << 15) ^ 0xffffcd7d);
			h ^= (h >>> 10);
			h += (h << 3);
			h ^= (h >>> 6);
			h += (h << 2) + (h << 14);
			h ^= (h >>> 16);
		}
		return h;
	}

	/**
	 * Starts a bucket with room for four entries; any earlier array at that index is replaced.
	 */
	protected final void insertInitial (int index, short key, Object value)
	{
		_key_table[index] = new short [4];
		_key_table[index][0] = key;
		_value_table[index] = new Object [4];
		_value_table[index][0] = value;
		_len[index] = 1;
	}

	protected final void resize (int newCapacity)
	{
		// At the maximum capacity the table stops growing, and the huge threshold keeps later puts
		// from calling resize again.
		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		int [] oldLen = _len;
		_len = new int [newCapacity];

		short [][] oldKeys = _key_table;
		_key_table = new short [newCapacity][];

		Object [][] oldValues = _value_table;
		_value_table = new Object [newCapacity][];

		// Rehashes every live entry into the new table; the doubled mask only adds one bit, so
		// each entry lands at its old index or that index plus the old capacity.
		for (int oldIndex = oldKeys.length - 1; oldIndex >= 0; oldIndex--) {
			if (oldLen[oldIndex] == 0)
				continue;

			for (int pos = oldLen[oldIndex] - 1; pos >= 0; pos--) {
				short key = oldKeys[oldIndex][pos];
				int index = indexFor (hash (key), newCapacity);

				// A slot here may already hold arrays reused from an emptied bucket with _len 0,
				// in which case insert appends at position 0.
				if (_key_table[index] == null)
					insertInitial (index, key, oldValues[oldIndex][pos]);
				else
					insert (index, key, oldValues[oldIndex][pos]);

				oldValues[oldIndex][pos] = null; // help GC
			}

			// Old buckets are walked downward, so halfIndex is at most oldIndex and always within
			// the new table.
			int halfIndex = oldIndex >>> 1;

			// reuse the emptied old bucket arrays for a still unallocated slot
			if (_key_table[halfIndex] == null) {
				_key_table[halfIndex] = oldKeys[oldIndex];
				_value_table[halfIndex] = oldValues[oldIndex];
			}
		}

		threshold = (int) (newCapacity * loadFactor);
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

	/**
	 * Requires length to be a power of two; e.g. hash 37 with length 16 gives 37 & 15 = 5.
	 */
	protected final static int indexFor (int hash, int length)
	{
		return hash & (length - 1);
	}

	public V get (short key)
	{
		int index = indexFor (hash (key), _value_table.length);

		// _len, not a null check, decides emptiness, because cleared or reused buckets keep their
		// arrays.
		if (_len[index] == 0)
			return null;

		for (int pos = _len[index] - 1; pos >= 0; pos--)
			if (_key_table[index][pos] == key)
				return (V) _value_table[index][pos];

		return null;
	}

	/**
	 * Requires a non-null bucket at index; when it is full its arrays are doubled, e.g. 4 slots
	 * become 8.
	 */
	protected final void insert (int index, short key, Object value)
	{
		int len = _len[index];

		if (len == _key_table[index].length) {
			int newLen = len << 1;

			short [] oldKeys = _key_table[index];
			short [] newKeys = new short [newLen];
			System.arraycopy (oldKeys, 0, newKeys, 0, len);
			newKeys[len] = key;

			Object [] oldValues = _value_table[index];
			Object [] newValues = new Object [newLen];
			System.arraycopy (oldValues, 0, newValues, 0, len);
			newValues[len] = value;

			_key_table[index] = newKeys;
			_value_table[index] = newValues;
			_len[index]++;

			// help GC
			for (int i = 0; i < len; i++)
				oldValues[i] = null;

			// The replaced arrays can keep serving as an empty bucket because their count there is
			// 0.
			int halfIndex = index >>> 1;

			// reuse the replaced bucket arrays for a still unallocated slot
			if (_key_table[halfIndex] == null) {
				_key_table[halfIndex] = oldKeys;
				_value_table[halfIndex] = oldValues;
			}
		}	else {
			_key_table[index][len] = key;
			_value_table[index][len] = value;
			_len[index]++;
		}
	}

	public V put (short key, V value)
	{
		// Null values are rejected, so a null result always means the key had no previous entry.
		if (value == null)
			throw new NullPointerException();

		int h = hash (key);
		int index = indexFor (h, _key_table.length);

		if (_key_table[index] == null) {
			// Growth is checked only when a new key is added; e.g. with threshold 12, adding the
			// 12th entry (size 11) doubles 16 buckets to 32.
			if (size + 1 >= threshold) {
				resize (_key_table.length << 1);
				// The index must be recomputed because the mask widened; the key may now fall in
				// an occupied bucket, hence the insert branch.
				index = indexFor (h, _key_table.length);

				if (_key_table[index] != null) {
					insert (index, key, value);
					modCount++;
					size++;
					return null;
				}
			}

			insertInitial (index, key, value);
			modCount++;
			size++;
			return null;
		}

		for (int pos = _len[index] - 1; pos >= 0; pos--) {
			if (_key_table[index][pos] == key) {
				// the same value is already stored: nothing changes
				if (_value_table[index][pos] == value)
					return value;

				Object oldValue = _value_table[index][pos];
				_value_table[index][pos] = value;
				modCount++;
				return (V) oldValue;
			}
		}

		if (size + 1 >= threshold) {
			resize (_key_table.length << 1);
			index = indexFor (h, _key_table.length);

			if (_key_table[index] == null) {
				insertInitial (index, key, value);
				modCount++;
				size++;
				return null;
			}
		}

		insert (index, key, value);
		modCount++;
		size++;
		return null;
	}

	public V putIfAbsent (short key, V value)
	{
		if (value == null)
			throw new NullPointerException();

		int h = hash (key);
		int index = indexFor (h, _key_table.length);

		if (_key_table[index] == null) {
			if (size + 1 >= threshold) {
				resize (_key_table.length << 1);
				index = indexFor (h, _key_table.length);

				if (_key_table[index] != null) {
					insert (index, key, value);
					modCount++;
					size++;
					return null;
				}
			}

			insertInitial (index, key, value);
			modCount++;
			size++;
			return null;
		}

		// An existing key keeps its value and that value is returned, with no modCount change.
		for (int pos = _len[index] - 1; pos >= 0; pos--)
			if (_key_table[index][pos] == key)
				return (V) _value_table[index][pos];

		if (size + 1 >= threshold) {
			resize (_key_table.length << 1);
			index = indexFor (h, _key_table.length);

			if (_key_table[index] == null) {
				insertInitial (index, key, value);
				modCount++;
				size++;
				return null;
			}
		}

		insert (index, key, value);
		modCount++;
		size++;
		return null;
	}

	public V remove (short key)
	{
		int index = indexFor (hash (key), _key_table.length);

		if (_len[index] == 0)
			return null;

		int pos;
		// Entries are kept packed in slots 0.._len-1, so the last one fills the gap and order
		// within a bucket is not kept.
		int last = _len[index] - 1;

		for (pos = last; pos >= 0; pos--) {
			if (_key_table[index][pos] == key) {
				Object oldValue = _value_table[index][pos];

				// if we removing last word, just remove last word
				if (pos == last)
					_value_table[index][pos] = null;
				else {
					// otherwise take last word pos and use it
					_value_table[index][pos] = _value_table[index][last];
					_value_table[index][last] = null; // help gc
					_key_table[index][pos] = _key_table[index][last];
				}

				_len[index]--;
				modCount++;
				size--;
				return (V) oldValue;
			}
		}

		return null;
	}

	public void putAll (ShortObjMap<V> m)
	{
		m.foreach (new ShortObjWalker<V> () {public boolean walk (short k, V v) {put (k, v); return true;}});
	}

	@SuppressWarnings ("unchecked")
	// cleaner clear () that helps gc
	public void clear()
	{
		// Bucket arrays stay allocated and capacity is kept; only values are nulled and counts
		// reset, so threshold is unchanged.
		for (int index = _value_table.length - 1; index >= 0; index--) {
			if (_len[index] == 0)
				continue;

			for (int pos = _len[index] - 1; pos >= 0; pos--)
				_value_table[index][pos] = null;

			_len[index] = 0;
		}

		size = 0;
		modCount++;
	}

	public boolean containsKey (short key)
	{
		int index = indexFor (hash (key), _key_table.length);

		if (_len[index] == 0)
			return false;

		for (int pos = _len[index] - 1; pos >= 0; pos--)
			if (_key_table[index][pos] == key)
				return true;

		return false;
	}

	public boolean containsValue (V value)
	{
		if (value == null)
			throw new NullPointerException();

		for (int index = _value_table.length - 1; index >= 0; index--) {
			if (_len[index] == 0)
				continue;

			for (int pos = _len[index] - 1; pos >= 0; pos--)
				if (_value_table[index][pos].equals (value))
					return true;
		}

		return false;
	}

	public boolean foreach (ShortObjWalker<V> walker)
	{
		if (size == 0) // optimize 0-case
			return true;

		// Visits buckets from the highest index down and each bucket from its last slot down; a
		// false from walk stops early and is returned.
		for (int index = _key_table.length - 1; index >= 0; index--) {
			if (_len[index] == 0)
				continue;

			for (int pos = _len[index] - 1; pos >= 0; pos--)
				if (!walker.walk (_key_table[index][pos], (V) _value_table[index][pos]))
					return false;
		}

		return true;
	}

	public ShortList cloneKeys()
	{
		ShortArrayList l = new ShortArrayList (size);

		if (size == 0) // optimize 0-case
			return l;

		// Same traversal as cloneValues, so the i-th key and the i-th value come from the same
		// entry.
		for (int index = _key_table.length - 1; index >= 0; index--) {
			if (_len[index] == 0)
				continue;

			for (int pos = _len[index] - 1; pos >= 0; pos--)
				l.add (_key_table[index][pos]);
		}

		return l;
	}

	public ObjList<V> cloneValues()
	{
		ObjArrayList<V> l = new ObjArrayList<V> (size);

		if (size == 0) // optimize 0-case
			return l;

		for (int index = _value_table.length - 1; index >= 0; index--) {
			if (_len[index] == 0)
				continue;

			for (int pos = _len[index] - 1; pos >= 0; pos--)
				l.add ((V) _value_table[index][pos]);
		}

		return l;
	}

	public ShortObjIterator<V> iterator() {return new InternalIterator();}

	/**
	 * One line per entry, in foreach order, formatted as key, " : ", value.
	 */
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		foreach (new ShortObjWalker<V> ()
		{
			public boolean walk (short k, V v)
			{
				sb.append (k + " : " + v.toString() + "\n");
				return true;
			}
		});
		return sb.toString();
	}

	protected class InternalIterator implements ShortObjIterator<V>
	{
		/**
		 * Snapshot of the map's count; the field shadows the outer one, so the map's is reached
		 * through ShortObjHashMap.this.
		 */
		protected int modCount = ShortObjHashMap.this.modCount;
		protected boolean _found;
		/**
		 * Starts one past the last bucket and pos at -1, so the first next scans down for a
		 * non-empty bucket.
		 */
		protected int hashIndex = _key_table.length;
		protected int pos = -1;

		public boolean next()
		{
			_found = false;

			if (ShortObjHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();

			// More entries remain below pos in the current bucket; e.g. a bucket of 3 yields pos
			// 2, 1, 0.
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

		public void remove()
		{
			if (!_found)
				throw new IllegalStateException();

			if (ShortObjHashMap.this.modCount != modCount)
				throw new ConcurrentModificationException();

			assert (hashIndex >= 0); // there must be an index if 'found'
			_found = false;

			// The last slot moves into pos; it lies above pos, which next has already passed, so
			// nothing is skipped or repeated.
			int last = --_len[hashIndex];

			// if we removing last word, just remove last word
			if (last == pos)
				_value_table[hashIndex][pos] = null;
			else {
				// otherwise take last word pos and use it; that entry was already visited
				_value_table[hashIndex][pos] = _value_table[hashIndex][last];
				_value_table[hashIndex][last] = null; // help gc
				_key_table[hashIndex][pos] = _key_table[hashIndex][last];
			}

			size--;
			// Bumps both counts together so this iterator stays usable while other iterators fail.
			modCount = ++ShortObjHashMap.this.modCount;
		}

		public short key()
		{
			if (!_found)
				throw new IllegalStateException();

			return _key_table[hashIndex][pos];
		}

		public V value()
		{
			if (!_found)
				throw new IllegalStateException();

			return (V) _value_table[hashIndex][pos];
		}
	}
}
