/*
 * Maps object keys to non-null values with a hash table held as three parallel arrays. These are a
 * per-slot entry count, per-slot key arrays and per-slot value arrays. A key's hashCode is mixed
 * by hash and masked by indexFor to pick a slot, and the entry is appended to that slot's arrays,
 * which start with four elements and double when full. put and putIfAbsent double the slot count
 * once the entry count reaches the threshold, rehashing every entry. put, remove, clear, resize
 * and the iterator's remove bump modCount, which InternalIterator checks against its own snapshot.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

/**
 * Hash map
 * For objects only
 * 
 * @param <K>
 * @param <V>
 */
public class KVHashMap<K, V> implements KVMap<K, V> {
    final static int DEFAULT_INITIAL_CAPACITY = 16;

    final static int MAXIMUM_CAPACITY = 1 << 30;

    final static float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Entry count at which put or putIfAbsent doubles the table; it is capacity times loadFactor,
     * truncated, so 16 slots at 0.75 give 12.
     */
    protected int threshold;

    protected final float loadFactor;

    protected int size = 0;

    /**
     * Incremented on each insert, replacement, removal, clear and resize; iterators snapshot it to
     * detect changes made outside them.
     */
    protected volatile int modCount = 0;
    
    /**
     * Number of live entries in each slot; a slot may hold a non-null, reused array while its
     * count is 0, so code tests this count rather than the array for emptiness.
     */
    protected int[] _len;

    /**
     * Keys of each slot, parallel to _value_table: the key at [i][j] belongs to the value at
     * [i][j], and only indexes below _len[i] are live.
     */
    protected Object[][] _key_table;

    protected Object[][] _value_table;

    public final int getModCount() {
	return modCount;
    }

    /**
     * Sets only the load factor; threshold stays 0 and the tables stay null until a subclass
     * assigns them.
     */
    protected KVHashMap(float loadFactor) {
	this.loadFactor = loadFactor;
    }

    public KVHashMap(int initialCapacity, float loadFactor) {
	if (initialCapacity < 0)
	    throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
	if (initialCapacity > MAXIMUM_CAPACITY)
	    initialCapacity = MAXIMUM_CAPACITY;
	if (loadFactor <= 0 || Float.isNaN(loadFactor))
	    throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
	// Rounds the requested capacity up to a power of two so that indexFor can mask instead of
	// divide, e.g. 20 becomes 32, giving a threshold of 24.
	int capacity = 1;
	while (capacity < initialCapacity)
	    capacity <<= 1;

	this.loadFactor = loadFactor;
	threshold = (int) (capacity * loadFactor);
	_len = new int[capacity];
	_key_table = new Object[capacity][];
	_value_table = new Object[capacity][];
    }

    public KVHashMap(int initialCapacity) {
	this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public KVHashMap() {
	this.loadFactor = DEFAULT_LOAD_FACTOR;
	threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
	_len = new int[DEFAULT_INITIAL_CAPACITY];
	_key_table = new Object[DEFAULT_INITIAL_CAPACITY][];
	_value_table = new Object[DEFAULT_INITIAL_CAPACITY][];
    }

    /**
     * Sizes the table so m's entries fit below the threshold, e.g. 30 entries give 30 / 0.75 + 1 =
     * 41, rounded up to 64 slots.
     */
    public KVHashMap(KVMap<K, V> m) {
	this(Math.max((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY),
		DEFAULT_LOAD_FACTOR);
	size = m.size();
	KVIterator<K, V> itr = m.iterator();
	// Entries are placed directly, with no equality check and no resize, since the sizing above
	// leaves enough room and the source map's keys are taken as distinct.
	final int capacity = _key_table.length;
	while (itr.next()) {
	    Object key = itr.key();
	    int i = indexFor(hash(key.hashCode()), capacity);
	    if (_key_table[i] == null)
		insertInitial(i, key, itr.value());
	    else
		insert(i, key, itr.value());
	}
    }

    /**
     * Add a little magic
     */
    private static int hash(int h) {
	// Scrambles the bits of hashCode so that the low bits used by indexFor depend on the high bits
	// too.
	h += (h << 15) ^ 0xFFFFCD7D;
	h ^= (h >>> 10);
	h += (h << 3);
	h ^= (h >>> 6);
	h += (h << 2) + (h << 14);
	return h ^ (h >>> 16);
    }
    
    /**
     * Each bucket starts with room for 4 entries.
     */
    protected final void insertInitial(int index, Object key, Object value) {
	/* If the corresponding index is empty, create a new array of size 4 */
	_key_table[index] = new Object[4];
	// Only slot 0 is filled; the caller must have found the slot's key array null, or this
	// replaces an existing bucket.
	_key_table[index][0] = key;
	_value_table[index] = new Object[4];
	_value_table[index][0] = value;
	_len[index] = 1;
    }

    /**
     * Rehashes every entry into newCapacity slots; at MAXIMUM_CAPACITY it lifts the threshold to
     * Integer.MAX_VALUE instead, so callers stop trying to grow.
     */
    protected final void resize(int newCapacity) {
	/* Do not resize table because max capacity is reached */
	if (_value_table.length == MAXIMUM_CAPACITY) {
	    threshold = Integer.MAX_VALUE;
	    return;
	}

	int[] oldLen = _len;
	_len = new int[newCapacity];
	Object[][] oldKeyTable = _key_table;
	_key_table = new Object[newCapacity][];
	Object[][] oldValueTable = _value_table;
	_value_table = new Object[newCapacity][];

	// Each old entry is re-indexed with the new mask and its old cells are nulled, so the emptied
	// bucket arrays hold no references when reused below.
	for (int i = oldKeyTable.length - 1; i >= 0; --i) {
	    if (oldLen[i] == 0) continue;
	    for (int j = oldLen[i] - 1; j >= 0; --j) {
		Object key = oldKeyTable[i][j];
		int index = indexFor(hash(key.hashCode()), newCapacity);
		if (_key_table[index] == null)
		    insertInitial(index, key, oldValueTable[i][j]);
		else
		    insert(index, key, oldValueTable[i][j]);
		oldKeyTable[i][j] = oldValueTable[i][j] = null;
	    }
	    /* Reuse the emptied old bucket arrays for a still empty slot */
	    int subIndex = i >>> 1;
	    // The emptied old arrays are installed only where no bucket exists yet, and _len stays 0
	    // there, so the slot still counts as empty.
	    if (_key_table[subIndex] == null) {
		_key_table[subIndex] = oldKeyTable[i];
		_value_table[subIndex] = oldValueTable[i];
	    }
	}

	threshold = (int) (newCapacity * loadFactor);
	modCount++;
    }

    public int size() {
	return size;
    }

    public boolean isEmpty() {
	return size == 0;
    }

    /**
     * Keeps the low bits of h; with 16 slots a hash of 37 maps to 37 & 15 = 5, and this works only
     * because the length is a power of two.
     */
    protected final static int indexFor(int h, int length) {
	return h & (length - 1);
    }

    /**
     * Scans the slot's live entries from the last down, matching by identity first and then
     * equals; a null key fails on hashCode.
     */
    public V get(K key) {
	int i = indexFor(hash(key.hashCode()), _value_table.length);
	if (_len[i] == 0)
	    return null;
	for (int j = _len[i] - 1; j >= 0; --j)
	    if (_key_table[i][j] == key || _key_table[i][j].equals(key))
		return (V) _value_table[i][j];
	return null;
    }

    /**
     * Appends to a slot that already has a bucket array, doubling that array when every cell is in
     * use, e.g. a full 4-element bucket is copied into 8.
     */
    protected final void insert(int i, Object key, Object value) {
	int oldLen = _len[i];
	/* Bucket is full, grow it to twice its size */
	if (oldLen == _key_table[i].length) {
	    int newLen = oldLen << 1;
	    Object[] oldKeyArray = _key_table[i];
	    Object[] newKeyArray = new Object[newLen];
	    System.arraycopy(oldKeyArray, 0, newKeyArray, 0, oldLen);
	    newKeyArray[oldLen] = key;
	    Object[] oldValueArray = _value_table[i];
	    Object[] newValueArray = new Object[newLen];
	    System.arraycopy(oldValueArray, 0, newValueArray, 0, oldLen);
	    newValueArray[oldLen] = value;
	    _key_table[i] = newKeyArray;
	    _value_table[i] = newValueArray;
	    ++_len[i];
	    /* Remove references from the original arrays and reuse them for an empty slot */
	    for (int k = 0; k < oldLen; ++k) {
		oldKeyArray[k] = null;
		oldValueArray[k] = null;
	    }
	    // The emptied old arrays go to slot i >>> 1 if that slot has no bucket; its count stays 0.
	    int subIndex = i >>> 1;
	    if (_key_table[subIndex] == null) {
		_key_table[subIndex] = oldKeyArray;
		_value_table[subIndex] = oldValueArray;
	    }
	} else {
	    _key_table[i][oldLen] = key;
	    _value_table[i][oldLen] = value;
	    ++_len[i];
	}
    }

    /**
     * Null values are rejected, so a null result from get means the key is absent.
     */
    public V put(K key, V value) {
	if (value == null)
	    throw new NullPointerException();
	int h = hash(key.hashCode());
	int i = indexFor(h, _key_table.length);
	// A null bucket array means the key cannot already be present, so the resize check and insert
	// run without any key comparison.
	if (_key_table[i] == null) {
	    /* Checking for the need to resize */
	    if (size + 1 >= threshold) {
		resize(_key_table.length << 1);
		// After doubling, the key's slot is recomputed from the saved hash, and the bucket there
		// may now exist, which decides insert versus insertInitial.
		i = indexFor(h, _key_table.length);
		if (_key_table[i] != null) {
		    insert(i, key, value);
		    ++modCount;
		    ++size;
		    return null;
		}
	    }
	    insertInitial(i, key, value);
	    ++modCount;
	    ++size;
	    return null;
	}

	for (int j = _len[i] - 1; j >= 0; --j) {
	    if (_key_table[i][j].equals(key)) {
		// Returns the same instance when it is already stored, skipping the write and the modCount
		// bump.
		if (_value_table[i][j] == value)
		    return value; // Replacing the new with the same value to save resources
		V oldValue = (V) _value_table[i][j];
		_value_table[i][j] = value;
		++modCount;
		return oldValue;
	    }
	}

	// The threshold is tested only for a new key; with 16 slots, a put made while size is 11
	// doubles to 32 slots first.
	if (size + 1 >= threshold) {
	    resize(_key_table.length << 1);
	    i = indexFor(h, _key_table.length);
	    if (_key_table[i] == null) {
		insertInitial(i, key, value);
		++modCount;
		++size;
		return null;
	    }
	}

	insert(i, key, value);
	++modCount;
	++size;
	return null;
    }

    @Override
    public V putIfAbsent(K key, V value) {
	if (value == null)
	    throw new NullPointerException();
	// Follows put step for step, except that an existing key keeps its value and that value is
	// returned.
	int h = hash(key.hashCode());
	int i = indexFor(h, _key_table.length);
	if (_key_table[i] == null) {
	    /* Checking for the need to resize */
	    if (size + 1 >= threshold) {
		resize(_key_table.length << 1);
		i = indexFor(h, _key_table.length);
		if (_key_table[i] != null) {
		    insert(i, key, value);
		    ++modCount;
		    ++size;
		    return null;
		}
	    }
	    insertInitial(i, key, value);
	    ++modCount;
	    ++size;
	    return null;
	}

	for (int j = _len[i] - 1; j >= 0; --j) {
	    if (_key_table[i][j].equals(key))
		return (V) _value_table[i][j];
	}

	// insert
	if (size + 1 >= threshold) {
	    resize(_key_table.length << 1);
	    i = indexFor(h, _key_table.length);
	    if (_key_table[i] == null) {
		insertInitial(i, key, value);
		++modCount;
		++size;
		return null;
	    }
	}

	insert(i, key, value);
	++modCount;
	++size;
	return null;
    }

    @Override
    public V remove(K key) {
	int i = indexFor(hash(key.hashCode()), _key_table.length);
	if (_len[i] == 0)
	    return null;
	int lastIndex = _len[i] - 1;
	for (int j = lastIndex; j >= 0; --j) {
	    if (_key_table[i][j].equals(key)) {
		V value = (V) _value_table[i][j];
		// The last live entry is moved into the gap so the live cells stay packed in 0 to _len -
		// 1; order within the slot is not kept.
		if (j == lastIndex) {
		    _value_table[i][j] = null;
		    _key_table[i][j] = null;
		} else {
		    _value_table[i][j] = _value_table[i][lastIndex];
		    _value_table[i][lastIndex] = null;
		    _key_table[i][j] = _key_table[i][lastIndex];
		    _key_table[i][lastIndex] = null;
		}
		--_len[i];
		++modCount;
		--size;
		return value;
	    }
	}
	return null;
    }

    public void putAll(KVMap<K, V> t) {
	// Copies through put, so keys already here are overwritten and the table may grow during the
	// walk.
	t.foreach(new KVWalker<K, V>() {
	    @Override
	    public boolean walk(K key, V value) {
		put(key, value);
		return true;
	    }
	});
    }
    
    public void clear() {
	// Nulls only the live cells and zeroes the counts; the bucket arrays stay allocated and the
	// table keeps its size.
	for (int i = _value_table.length - 1; i >= 0; --i) {
	    if (_len[i] == 0) continue;
	    for (int j = _len[i] - 1; j >= 0; --j) {
		_key_table[i][j] = null;
		_value_table[i][j] = null;
	    }
	    _len[i] = 0;
	}
	size = 0;
	++modCount;
    }

    public boolean containsKey(K key) {
	int i = indexFor(hash(key.hashCode()), _key_table.length);
	if (_len[i] == 0)
	    return false;
	for (int j = _len[i] - 1; j >= 0; --j)
	    if (_key_table[i][j].equals(key))
		return true;
	return false;
    }

    public boolean containsValue(V value) {
	if (value == null) throw new NullPointerException();
	
	for (int i = _value_table.length - 1; i >= 0; --i) {
	    if (_len[i] == 0) continue;
	    for (int j = _len[i] - 1; j >= 0; --j)
		if (_value_table[i][j].equals(value)) 
		    return true;
	}
	return false;
    }

    /**
     * Visits slots from the highest index down and stops early, returning false, as soon as the
     * walker returns false.
     */
    public boolean foreach(KVWalker<K, V> walker) {
	if (size == 0) return true;
	
	for (int i = _key_table.length - 1; i >= 0; --i) {
	    if (_len[i] == 0) continue;
	    for (int j = _len[i] - 1; j >= 0; --j)
		if (!walker.walk((K)_key_table[i][j], (V)_value_table[i][j]))
		    return false;
	}
	
	return true;
    }

    /**
     * The list is presized to size; keys are added in the same slot and position order that
     * foreach uses.
     */
    public ObjList<K> cloneKeys() {
	ObjArrayList<K> list = new ObjArrayList<K>(size);
	if (size == 0) return list;
	
	for (int i = _key_table.length - 1; i >= 0; --i) {
	    if (_len[i] == 0) continue;
	    for (int j = _len[i] - 1; j >= 0; --j)
		list.add((K)_key_table[i][j]);
	}
	
	return list;
    }

    public ObjList<V> cloneValues() {
	ObjArrayList<V> list = new ObjArrayList<V>(size);
	
	if (size == 0) return list;

	for (int i = _value_table.length - 1; i >= 0; --i) {
	    if (_len[i] == 0) continue;
	    for (int j = _len[i] - 1; j >= 0; --j)
		list.add((V)_value_table[i][j]);
	}		
	
	return list;
    }

    public KVIterator<K, V> iterator() {
	 return new InternalIterator();
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	foreach(new KVWalker<K, V>() {
	    public boolean walk(K key, V value) {
		// Each entry becomes one line of key, separator and value, in foreach order.
		sb.append(key.toString() + " : " + value.toString() + "\n");
		return true;
	    }
	});
	return sb.toString();
    }

    protected class InternalIterator implements KVIterator<K, V> {
	protected int modCount;

	protected boolean _found;

	/**
	 * Slot being walked; it starts one past the last slot and moves downward.
	 */
	protected int hashIndex = _key_table.length;

	/**
	 * Position within the current slot, counting down to 0; -1 before the first call to next.
	 */
	protected int pos = -1;

	protected InternalIterator() {
	    modCount = KVHashMap.this.modCount;
	}

        @Override
	public boolean next() {
	    _found = false;
	    if (modCount != KVHashMap.this.modCount) {
		throw new ConcurrentModificationException();
	    }
	    // Steps to a lower position in the same slot while one remains, without scanning other
	    // slots.
	    if (pos > 0) {
		--pos;
		_found = true;
		return true;
	    }
	    
	    // Skips slots whose count is 0 and starts a new slot at its last live position.
	    while (--hashIndex >= 0) {
		if (_len[hashIndex] == 0) continue;
		if ((pos = _len[hashIndex] - 1) != -1) {
		    _found = true;
		    return true;
		}
	    }
	    return false;
	}

        @Override
	public void remove() {
	    if (!_found)
		throw new IllegalStateException();
	    if (modCount != KVHashMap.this.modCount) {
		throw new ConcurrentModificationException();
	    }
	    
	    assert hashIndex >= 0;
	    _found = false;

	    // The entry at pos is overwritten by the slot's last live entry, which was already visited
	    // since positions run downward, so none is skipped or repeated.
	    int lastIndex = --KVHashMap.this._len[hashIndex];
	    /* Fill the gap with the last element of the bucket */
	    if (lastIndex == pos) {
		_key_table[hashIndex][pos] = null;
		_value_table[hashIndex][pos] = null;
	    } else {
		_value_table[hashIndex][pos] = _value_table[hashIndex][lastIndex];
		_value_table[hashIndex][lastIndex] = null;
		_key_table[hashIndex][pos] = _key_table[hashIndex][lastIndex];
		_key_table[hashIndex][lastIndex] = null;
	    }
	    --size;
	    // Resyncs the snapshot so that this iterator's own removal does not trigger
	    // ConcurrentModificationException on the next call.
	    modCount = ++KVHashMap.this.modCount;
	}

	@Override
	public K key() {
	    if (!_found) throw new IllegalStateException();
	    
	    // Valid only after next returned true and before remove; otherwise IllegalStateException
	    // is thrown.
	    return (K)_key_table[hashIndex][pos];
	}
	
	@Override
	public V value() {
	    if (!_found) throw new IllegalStateException();
	    
	    return (V)_value_table[hashIndex][pos];
	}
    }
}
