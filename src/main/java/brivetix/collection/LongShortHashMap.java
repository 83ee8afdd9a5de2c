/*
 * Maps primitive long keys to short values with separate chaining. Each bucket is a pair of
 * parallel growable arrays, one for keys and one for values, and _len holds how many leading slots
 * of each bucket are live. put, get, remove and containsKey hash a key to one bucket and scan it
 * linearly. put doubles the bucket count and rehashes all entries once size nears threshold.
 * Structural changes and value overwrites bump modCount, which the nested iterator checks so it
 * fails fast.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class LongShortHashMap implements LongShortMap {

  static final int DEFAULT_INITIAL_CAPACITY = 16;

  static final int MAXIMUM_CAPACITY = 1 << 30;

  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /**
   * The size at which put grows the table: capacity times loadFactor, truncated. It becomes
   * Integer.MAX_VALUE once capacity reaches MAXIMUM_CAPACITY.
   */
  protected int threshold;

  protected final float loadFactor;

  protected int size = 0;

  protected volatile int modCount = 0;

  public final int getModCount() {
    return modCount;
  }

  /**
   * Live entry count per bucket. This count, not whether a bucket array is null, decides if a
   * bucket is empty, because cleared or reused arrays stay allocated with a count of zero.
   */
  protected int[] _len;

  /**
   * Per-bucket key arrays, parallel to _value_table: slot y of bucket x in both tables forms one
   * entry. Slots at or beyond _len[x] hold stale data.
   */
  protected long[][] _key_table;

  protected short[][] _value_table;

  /**
   * Returned by get, put and remove when a key is absent. The public constructors reject positive
   * values.
   */
  protected final short _no_entry_value;

  // leaves the tables unallocated
  protected LongShortHashMap(float loadFactor, short no_entry_value) {
    // threshold also stays 0 here, so it and the tables must be assigned before any other method
    // runs.
    this.loadFactor = loadFactor;
    this._no_entry_value = no_entry_value;
  }

  public LongShortHashMap(int initialCapacity, float loadFactor, short no_entry_value) {
    // The no-entry value must be zero or negative. The default constructor uses Short.MIN_VALUE.
    if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
    if (initialCapacity > MAXIMUM_CAPACITY) {
      initialCapacity = MAXIMUM_CAPACITY;
    }
    if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
      throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
    }

    // Find a power of 2 >= initialCapacity
    int capacity = 1;
    // Rounds up to a power of two: 100 gives 128 buckets and a threshold of 96 at load factor
    // 0.75, while 0 or 1 gives a single bucket.
    while (capacity < initialCapacity) {
      capacity <<= 1;
    }

    this.loadFactor = loadFactor;
    threshold = (int) (capacity * loadFactor);
    _len = new int[capacity];
    _key_table = new long[capacity][];
    _value_table = new short[capacity][];
    this._no_entry_value = no_entry_value;
  }

  public LongShortHashMap(int initialCapacity, short no_entry_value) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR, no_entry_value);
  }

  public LongShortHashMap(short no_entry_value) {
    if (no_entry_value > 0) throw new RuntimeException("invalid no entry value");
    loadFactor = DEFAULT_LOAD_FACTOR;
    // 16 * 0.75 = 12, so adding the 12th distinct key triggers the first resize.
    threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
    _len = new int[DEFAULT_INITIAL_CAPACITY];
    _key_table = new long[DEFAULT_INITIAL_CAPACITY][];
    _value_table = new short[DEFAULT_INITIAL_CAPACITY][];
    this._no_entry_value = no_entry_value;
  }

  public LongShortHashMap() {
    this(Short.MIN_VALUE);
  }

  public LongShortHashMap(LongShortMap map) {
    // Sizes the table so the copy never reaches threshold: 100 entries give 100 / 0.75 + 1 = 134,
    // rounded up to 256 buckets with a threshold of 192.
    this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY),
        DEFAULT_LOAD_FACTOR, map.no_entry_value());
    // fast put
    size = map.size();
    // Relies on the source keys being distinct and on the room reserved above, so entries go
    // straight into buckets with no duplicate check, resize or modCount change.
    LongShortIterator iterator = map.iterator();
    int length = _key_table.length;
    while (iterator.next()) {
      long key = iterator.key();
      int i = indexFor(hash(key), length);
      if (_key_table[i] == null) insertInitial(i, key, iterator.value());
      else insert(i, key, iterator.value());
    }
  }

  private static int hash(long hc) {
    // Only the low 32 bits of the key are mixed, so keys that differ only in their high bits, such
    // as 1 and (1L << 32) | 1, always share a bucket.
    int h = (int) hc;
    h += (h << 15) ^ 0xffffcd7d;
    h ^= (h >>> 10);
    h += (h << 3);
    h ^= (h >>> 6);
    h += (h << 2) + (h << 14);
    return h ^ (h >>> 16);
  }

  public short no_entry_value() {
    return _no_entry_value;
  }

  /**
   * Called only for a null bucket slot; the new bucket starts with room for four entries.
   */
  private final void insertInitial(int i, long key, short value) {
    _key_table[i] = new long[4];
    _key_table[i][0] = key;
    _value_table[i] = new short[4];
    _value_table[i][0] = value;
    _len[i] = 1;
  }

  private final void resize(int newCapacity) {
    // At the maximum size the table stops growing, and raising threshold to Integer.MAX_VALUE
    // stops put from asking again.
    if (_value_table.length == MAXIMUM_CAPACITY) {
      threshold = Integer.MAX_VALUE;
      return;
    }
    final int[] oldLen = _len;
    _len = new int[newCapacity];
    final long[][] oldKeyTable = _key_table;
    _key_table = new long[newCapacity][];
    final short[][] oldValueTable = _value_table;
    _value_table = new short[newCapacity][];
    // When the capacity doubles, each live entry of old bucket x lands in bucket x or in x plus
    // the old capacity.
    for (int x = oldKeyTable.length - 1; x >= 0; x--) {
      if (oldLen[x] == 0) continue;
      for (int y = oldLen[x] - 1; y >= 0; y--) {
        long key = oldKeyTable[x][y];
        int i = indexFor(hash(key), newCapacity);
        if (_key_table[i] == null) insertInitial(i, key, oldValueTable[x][y]);
        else insert(i, key, oldValueTable[x][y]);
      }
      // Put a back link reference at the parent when it is free
      final int p = x >>> 1;
      if (_key_table[p] == null) {
        _key_table[p] = oldKeyTable[x];
        _value_table[p] = oldValueTable[x];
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
   * For example, hash 37 with 16 buckets gives 37 & 15 = 5.
   */
  private static int indexFor(int h, int length) {
    // assuming that length is a power of two
    return h & (length - 1);
  }

  public short get(long key) {
    final int index = indexFor(hash(key), _value_table.length);
    if (_len[index] == 0) return _no_entry_value;
    for (int x = _len[index] - 1; x >= 0; x--) {
      if (_key_table[index][x] == key) return _value_table[index][x];
    }
    return _no_entry_value;
  }

  /**
   * Returns the caller's missing value instead, so an absent key can be told apart even from a
   * stored value equal to no_entry_value.
   */
  public short get(long key, short missing) {
    final int index = indexFor(hash(key), _value_table.length);
    if (_len[index] == 0) return missing;
    for (int x = _len[index] - 1; x >= 0; x--) {
      if (_key_table[index][x] == key) return _value_table[index][x];
    }
    return missing;
  }

  /**
   * When the bucket is full its arrays double: a 4-slot bucket holding 4 entries becomes 8 slots,
   * with the new entry at index 4.
   */
  private final void insert(int i, long key, short value) {
    long k[];
    short v[];
    int l = _len[i];
    if (l == _key_table[i].length) {
      // expand
      int nl = l << 1; // expand with a factor of 2
      k = _key_table[i];
      _key_table[i] = new long[nl];
      System.arraycopy(k, 0, _key_table[i], 0, l);
      _key_table[i][l] = key;
      v = _value_table[i];
      _value_table[i] = new short[nl];
      System.arraycopy(v, 0, _value_table[i], 0, l);
      _value_table[i][l] = value;
      _len[i]++;
      // Put a back link reference at the parent when it is free
      int p = i >>> 1;
      if (_key_table[p] == null) {
        _key_table[p] = k;
        _value_table[p] = v;
      }
    } else {
      _key_table[i][l] = key;
      _value_table[i][l] = value;
      _len[i]++;
    }
  }

  /**
   * Returns the previous value when the key exists, otherwise no_entry_value. Storing an equal
   * value returns it without touching modCount.
   */
  public short put(long key, short value) {
    int i = indexFor(hash(key), _key_table.length);
    if (_key_table[i] == null) {
      // Growth is checked only when a new key is added. With 16 buckets and a threshold of 12,
      // adding a key while size is 11 first doubles the table to 32 buckets with a threshold of
      // 24.
      if (size + 1 >= threshold) {
        resize(_key_table.length << 1);
        // The bucket index depends on capacity, so it is recomputed after the resize. The new slot
        // may already hold an array, and then insert is needed.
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
    for (int x = _len[i] - 1; x >= 0; x--) {
      if (_key_table[i][x] == key) {
        if (_value_table[i][x] == value) return value;
        final short oldValue = _value_table[i][x];
        _value_table[i][x] = value;
        modCount++;
        return oldValue;
      }
    }
    if (size + 1 >= threshold) {
      resize(_key_table.length << 1);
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

  /**
   * The bucket's last live entry moves into the freed slot, so order within the bucket is not
   * kept, and bucket arrays never shrink.
   */
  public short remove(long key) {
    final int index = indexFor(hash(key), _key_table.length);
    if (_len[index] == 0) return _no_entry_value;
    final int last = _len[index] - 1;
    for (int x = last; x >= 0; x--) {
      if (_key_table[index][x] == key) {
        final short deleted = _value_table[index][x];
        if (x != last) {
          _value_table[index][x] = _value_table[index][last];
          _key_table[index][x] = _key_table[index][last];
        }
        _len[index]--;
        modCount++;
        size--;
        return deleted;
      }
    }
    return _no_entry_value;
  }

  /**
   * Each entry goes through put, so existing keys are overwritten and the table grows as needed.
   */
  public void putAll(LongShortMap m) {
    m.foreach(new LongShortWalker() {
      public boolean walk(long key, short value) {
        put(key, value);
        return true;
      }
    });
  }

  public void clear() {
    // Only the counts reset. Bucket arrays stay allocated, and later inserts overwrite their stale
    // contents.
    for (int x = _value_table.length - 1; x >= 0; x--) _len[x] = 0;
    size = 0;
    modCount++;
  }

  public boolean containsKey(long key) {
    final int index = indexFor(hash(key), _key_table.length);
    if (_len[index] == 0) return false;
    for (int x = _len[index] - 1; x >= 0; x--) {
      if (_key_table[index][x] == key) return true;
    }
    return false;
  }

  public boolean containsValue(short value) {
    for (int x = _value_table.length - 1; x >= 0; x--) {
      if (_len[x] == 0) continue;
      for (int y = _len[x] - 1; y >= 0; y--) {
        if (_value_table[x][y] == value) return true;
      }
    }
    return false;
  }

  /**
   * Walks buckets from the highest index down, and each bucket from its last live slot down.
   * Returns false as soon as the walker does.
   */
  public boolean foreach(LongShortWalker walker) {
    if (size == 0) return true;
    for (int x = _key_table.length - 1; x >= 0; x--) {
      if (_len[x] == 0) continue;
      for (int y = _len[x] - 1; y >= 0; y--) {
        if (!walker.walk(_key_table[x][y], _value_table[x][y])) return false;
      }
    }
    return true;
  }

  /**
   * cloneValues walks in the same order, so on an unchanged map the i-th key and the i-th value
   * form one entry.
   */
  public LongList cloneKeys() {
    LongArrayList v = new LongArrayList(size);
    if (size == 0) return v;
    for (int x = _key_table.length - 1; x >= 0; x--) {
      if (_len[x] == 0) continue;
      for (int y = _len[x] - 1; y >= 0; y--) {
        v.add(_key_table[x][y]);
      }
    }
    return v;
  }

  public ShortList cloneValues() {
    ShortArrayList v = new ShortArrayList(size);
    if (size == 0) return v;
    for (int x = _value_table.length - 1; x >= 0; x--) {
      if (_len[x] == 0) continue;
      for (int y = _len[x] - 1; y >= 0; y--) {
        v.add(_value_table[x][y]);
      }
    }
    return v;
  }

  public LongShortIterator iterator() {
    return new InternalIterator();
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    this.foreach(new LongShortWalker() {
      public boolean walk(long key, short o) {
        sb.append(key + " : " + o + "\n");
        return true;
      }
    });
    return sb.toString();
  }

  /**
   * Visits entries in the same order as foreach: hashIndex runs from the top bucket down, and pos
   * runs from the bucket's last live slot down to 0.
   */
  protected class InternalIterator implements LongShortIterator {

    protected int modCount;

    protected boolean _found;

    protected int hashIndex;

    protected int pos;

    protected InternalIterator() {
      modCount = LongShortHashMap.this.modCount;
      hashIndex = _key_table.length;
      pos = -1;
    }

    /**
     * Steps down within the current bucket while pos allows, otherwise moves to the next lower
     * non-empty bucket. _found records whether key and value may be read.
     */
    public boolean next() {
      _found = false;
      if (LongShortHashMap.this.modCount != modCount) throw new ConcurrentModificationException();
      if (pos > 0) {
        pos--;
        _found = true;
        return true;
      }
      hashIndex--;
      while (hashIndex >= 0) {
        if (_len[hashIndex] != 0) {
          pos = _len[hashIndex] - 1;
          if (pos == -1) {
            hashIndex--;
            continue;
          }
          _found = true;
          return true;
        }
        hashIndex--;
      }
      return false;
    }

    /**
     * The bucket's last live entry was already visited because pos counts down, so moving it into
     * pos skips nothing and repeats nothing. The refreshed snapshot keeps this iterator usable.
     */
    public void remove() {
      if (!_found) throw new IllegalStateException();
      if (LongShortHashMap.this.modCount != modCount) throw new ConcurrentModificationException();
      assert hashIndex >= 0;
      _found = false;
      final int last = --_len[hashIndex];
      if (last != pos) {
        // move the last item of the same bucket into the freed slot
        _value_table[hashIndex][pos] = _value_table[hashIndex][last];
        _key_table[hashIndex][pos] = _key_table[hashIndex][last];
      }
      size--;
      modCount = ++LongShortHashMap.this.modCount;
    }

    public long key() {
      if (!_found) throw new IllegalStateException();
      return _key_table[hashIndex][pos];
    }

    public short value() {
      if (!_found) throw new IllegalStateException();
      return _value_table[hashIndex][pos];
    }

  }
}
