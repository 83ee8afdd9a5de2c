/*
 * Maps long keys to byte values with a hash table whose buckets are parallel growable arrays:
 * bucket i holds _len[i] live entries in _key_table[i] and _value_table[i]. A key's bucket comes
 * from mixing its low 32 bits in hash() and masking with the power-of-two table length. A missing
 * key reads as _no_entry_value. put doubles the table when size + 1 reaches threshold, and both
 * bucket growth and rehashing hand outgrown bucket arrays to an unallocated slot at half the index
 * for reuse. Mutations bump modCount, which lets InternalIterator, walking buckets and entries
 * from high to low, detect outside changes.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class LongByteHashMap implements LongByteMap {

  static final int DEFAULT_INITIAL_CAPACITY = 16;
  /**
   * Upper bound on the table length; once reached, resize stops growing and raises threshold to
   * Integer.MAX_VALUE.
   */
  static final int MAXIMUM_CAPACITY = 1 << 30;
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  protected final float loadFactor;
  /**
   * Size at which put grows the table: capacity * loadFactor, e.g. 16 * 0.75 = 12.
   */
  protected int threshold;
   
  protected int size = 0;
  
  protected volatile int modCount = 0;
  
  public final int getModCount() {
    return modCount;
  }

  /**
   * _len[i] is the number of live entries in bucket i, and slots past it hold stale data; a slot
   * can have arrays while _len is 0 (after removals, clear or array reuse), so emptiness is tested
   * through _len, not null.
   */
  protected int[] _len;
  /**
   * Null means the slot was never given arrays, which decides between insertInitial and insert.
   */
  protected long[][] _key_table;
  protected byte[][] _value_table;
  
  /**
   * Returned by get, put and remove when the key is absent.
   */
  protected final byte _no_entry_value;
  
  /**
   * Allocates no tables and skips the sign check; the tables and threshold have to be set before
   * the other methods are used.
   */
  protected LongByteHashMap(float loadFactor, byte no_entry_value) {
    this.loadFactor = loadFactor;
    _no_entry_value = no_entry_value;
  }

  public LongByteHashMap(int initialCapacity, float loadFactor, byte no_entry_value) {
    // A positive no-entry value is rejected; zero and negative ones are accepted.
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
    // Rounding up to a power of two lets indexFor mask instead of divide, e.g. 20 becomes 32; an
    // initialCapacity of 0 gives 1.
    while (capacity < initialCapacity) {
      capacity <<= 1;
    }

    this.loadFactor = loadFactor;
    this.threshold = (int) (capacity * loadFactor);

    _len = new int[capacity];
    _key_table = new long[capacity][];
    _value_table = new byte[capacity][];
    _no_entry_value = no_entry_value; 
  }

  public LongByteHashMap(int initialCapacity, byte no_entry_value) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR,no_entry_value);
  }

  /**
   * Constructs a empty <tt>HashMap</tt> with the default initial capacity
   * (16) and the default load factor (0.75).
   */
  public LongByteHashMap(byte no_entry_value) {
    if (no_entry_value > 0) {
      throw new RuntimeException("invalid no entry value");
    }
    
    this.loadFactor = DEFAULT_LOAD_FACTOR;
    this.threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
    
    _len = new int[DEFAULT_INITIAL_CAPACITY];
    _key_table = new long[DEFAULT_INITIAL_CAPACITY][]; 
    _value_table = new byte[DEFAULT_INITIAL_CAPACITY][];
    _no_entry_value = no_entry_value;
  }

  public LongByteHashMap() {
    this(Byte.MIN_VALUE);
  }

  /**
   * Constructs a new <tt>HashMap</tt> with the same mappings as the
   * specified <tt>LongByteMap</tt>.  The <tt>HashMap</tt> is created with
   * default load factor (0.75) and an initial capacity sufficient to
   * hold the mappings in the specified <tt>LongByteMap</tt>.
   *
   * @param   m the mappings to be placed in this map.
   * @throws NullPointerException if the specified map is null.
   */
  public LongByteHashMap(LongByteMap m) {
    // For 20 entries, 20 / 0.75 = 26.67 truncates to 26, plus 1 gives 27, rounded up to a 32-slot
    // table with threshold 24, so the copy never needs a resize.
    this(Math.max((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1,
                  DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, 
         m.no_entry_value());
    // Set up front because insertInitial and insert do not count entries; keys are placed with no
    // duplicate check, relying on the source's keys being distinct.
    size = m.size();
    // trust it is not null
    LongByteIterator i = m.iterator();
    int capacity = _key_table.length;
    int hashindx;
    while (i.next()) {
      long k = i.key();
      hashindx = indexFor(hash(k),capacity);
      if (_key_table[hashindx] == null) {
        insertInitial(hashindx,k,i.value());
      } else {
        insert(hashindx,k,i.value());
      }
    }
  }

  /**
   * Only the low 32 bits of the key are used, so keys differing only in their upper 32 bits always
   * share a bucket; the shifts, adds and xors make the low bits kept by indexFor depend on the
   * whole int.
   */
  private static int hash(long h) {
    int hh = (int)h;
    hh += (hh << 15) ^ 0xffffcd7d;
    hh ^= (hh >>> 10);
    hh += (hh << 3);
    hh ^= (hh >>> 6);
    hh += (hh << 2) + (hh << 14);
    return hh ^ (hh >>> 16);
  }

  @Override
  public byte no_entry_value() {
    return _no_entry_value;
  }
  
  /**
   * Replaces whatever arrays the slot has with fresh 4-entry arrays holding one entry, so callers
   * use it only where _key_table[index] is null.
   */
  private final void insertInitial(int index, long key, byte value) {
    _key_table[index] = new long[4];
    _key_table[index][0] = key;
    _value_table[index] = new byte[4];
    _value_table[index][0] = value;
    _len[index] = 1;
  }
  
  /**
   * Enlarge the hashtable and rehash the existing entries into it.
   *
   * @param newCapacity the new size of the table
   */
  private final void resize(int newCapacity) {
    // At the maximum length the table stays as is, and the raised threshold keeps put from asking
    // again.
    if (_value_table.length == MAXIMUM_CAPACITY) {
      threshold = Integer.MAX_VALUE;
      return;
    }

    int[] oldLen = _len;
    _len = new int[newCapacity];
    long[][] oldkeys = _key_table;
    _key_table = new long[newCapacity][];
    byte[][] oldvalues = _value_table;
    _value_table = new byte[newCapacity][];

    int hashindx;
    for (int i = oldkeys.length - 1; i >= 0; --i) {
      // Entries are re-placed by hash and indexFor against the new length; size is left as is
      // since each entry moves exactly once.
      if (oldLen[i] != 0) {
        for (int u = oldLen[i]-1; u >= 0; --u) {
          long k = oldkeys[i][u];
          hashindx = indexFor(hash(k), newCapacity);
          if (_key_table[hashindx] == null) {
            insertInitial(hashindx,k,oldvalues[i][u]);
          } else {
            insert(hashindx,k,oldvalues[i][u]);
          }
        }
        // reuse the old bucket arrays for an empty slot one stage down
        hashindx = (i >>> 1);
        // Bucket i is fully read, so if new slot i/2 has no arrays yet it takes these, with its
        // _len still 0, and a later insert there reuses them.
        if (_key_table[hashindx] == null) {
          _key_table[hashindx] = oldkeys[i];
          _value_table[hashindx] = oldvalues[i];
        }
      }
    }

    threshold = (int)(newCapacity * loadFactor);
    ++modCount;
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
   * Returns index for hash code h.
   */
  private static final int indexFor(int h, int length) {
    // Correct only for a power-of-two length: with 16 slots the mask is 15, keeping the low 4 bits
    // of the hash.
    return h & (length-1);
  }

  @Override
  public byte get(long key) {
    final int hash_indx = indexFor(hash(key),_value_table.length);
    if (_len[hash_indx] == 0) {
      return _no_entry_value;
    }
    // Buckets are scanned from their last entry down.
    for (int u = _len[hash_indx]-1; u >= 0; --u) {
      if (_key_table[hash_indx][u] == key) {
        return _value_table[hash_indx][u];
      }
    }
    return _no_entry_value;
  }

  @Override
  public byte get(long key, byte otherwise) {
    // Same lookup as get(long), but absence returns the caller's value.
    final int hash_indx = indexFor(hash(key),_value_table.length);
    if (_len[hash_indx] == 0) {
      return otherwise;
    }
    for (int u = _len[hash_indx]-1; u >= 0; --u) {
      if (_key_table[hash_indx][u] == key) {
        return _value_table[hash_indx][u];
      }
    }
    return otherwise;    
  }

  /**
   * Inserts a new (key,value) in a hashtable position. This function assumes
   * that the hashtable position exists (ie. is allocated). The index is 
   * supposed to be the (precomputed) correct index of the given key, as will
   * be calculated by hash() and indexFor().
   *
   * @param index the correct index of an existing hashtable entry for this key
   * @param key the key
   * @param value the value
   */
  private final void insert(int index, long key, byte value) {
    // Caller guarantees the slot has arrays and the key is not already in the bucket; a full
    // bucket doubles, e.g. from 4 to 8 slots, with the new entry at index len.
    int len = _len[index];

    // if we have no space left
    if (len == _key_table[index].length) {

      // make longer array
      int newlen = len << 1;

      // save old arrays
      long[] oldkeys = _key_table[index];
      long[] longkeys = new long[newlen];
      System.arraycopy(oldkeys,0,longkeys,0,len);
      longkeys[len] = key;

      byte[] oldvalues = _value_table[index];
      byte[] longvalues = new byte[newlen];
      System.arraycopy(oldvalues,0,longvalues,0,len);
      longvalues[len] = value;
      
      // insert new arrays
      _key_table[index] = longkeys;
      _value_table[index] = longvalues;
      _len[index]++;

      // move one stage down
      int hashindx = index >>> 1;
      // The outgrown arrays go to slot index/2 when it has none, serving later inserts there while
      // its _len stays 0.
      if (_key_table[hashindx] == null) {
        _key_table[hashindx] = oldkeys;
        _value_table[hashindx] = oldvalues;
      }
    } else {
      _key_table[index][len] = key;
      _value_table[index][len] = value;
      _len[index]++;
    }
  }

  @Override
  public byte put(long key, byte value) {
    final int hash = hash(key);
    int hashindx = indexFor(hash,_key_table.length);

    // A slot without arrays cannot contain the key, so this is a new entry.
    if (_key_table[hashindx] == null) {
      // we need to test for enlarge 
      if (size+1 >= threshold) {
        // With the defaults, adding a new key when size is 11 makes size + 1 reach 12, so the
        // table grows to 32 with threshold 24; the index is recomputed and the new slot may
        // already hold entries or reused arrays, which calls for insert instead of insertInitial.
        resize(_key_table.length << 1);
        hashindx = indexFor(hash,_key_table.length);
        if (_key_table[hashindx] != null) {
          insert(hashindx,key,value);
          ++modCount;
          ++size;
          return _no_entry_value;
        }
      }
      insertInitial(hashindx,key,value);
      ++modCount;
      ++size;
      return _no_entry_value;
    } else {
      // overwrite a value
      for (int u = _len[hashindx]-1; u >= 0; --u) {
        if (_key_table[hashindx][u] == key) {
          // Writing the same value again counts as no change and leaves modCount alone; either way
          // the old value is returned.
          if (_value_table[hashindx][u] == value) {
            return value;
          } else {
            byte oldvalue = _value_table[hashindx][u];
            _value_table[hashindx][u] = value;
            ++modCount;
            return oldvalue;
          }
        }
      }

      // insert a new value
      if (size+1 >= threshold) {
        // Same growth rule as above; here the recomputed slot may turn out to have no arrays,
        // which calls for insertInitial.
        resize(_key_table.length << 1);
        hashindx = indexFor(hash,_key_table.length);
        if (_key_table[hashindx] == null) {
          insertInitial(hashindx,key,value);
          ++modCount;
          ++size;
          return _no_entry_value;
        }
      }
      insert(hashindx, key, value);
      ++modCount;
      ++size;
      return _no_entry_value;
    }
  }

  @Override
  public byte remove(long key) {
    final int hash_indx = indexFor(hash(key),_key_table.length);
    
    if (_len[hash_indx] == 0) {
      return _no_entry_value;
    }
    
    // The last entry fills the removed entry's slot so the bucket stays dense from 0 to _len - 1;
    // bucket arrays are never shrunk or freed.
    int last = _len[hash_indx]-1;

    for (int u=last;u>=0;--u) {
      if (_key_table[hash_indx][u] == key) {
        byte oldvalue = _value_table[hash_indx][u];
        if (u != last) {
          // move last to u
          _value_table[hash_indx][u] = _value_table[hash_indx][last];
          _key_table[hash_indx][u] = _key_table[hash_indx][last];
        }
        // shorten table
        _len[hash_indx]--;
        ++modCount;
        --size;
        return oldvalue;
      }
    }

    return _no_entry_value;
  }

  @Override
  public void putAll(LongByteMap m) {   
    // Each pair goes through put, so existing keys are overwritten and the table may grow
    // part-way.
    m.foreach(new LongByteWalker() {
      @Override
      public boolean walk(long key, byte value) {
        put(key,value);
        return true;
      }
    });
  }

  @Override
  public void clear() {
    // Only the counts are reset; bucket arrays stay allocated for later inserts.
    for (int u = _value_table.length - 1; u >= 0; --u) {
        _len[u] = 0;
    }
    size = 0;
    ++modCount;
  }

  @Override
  public boolean containsKey(long key) {
    int hashindx = indexFor(hash(key), _key_table.length);
    
    if (_len[hashindx] == 0) {
      return false;
    }

    for (int u = _len[hashindx]-1;u >= 0; --u) {
      if (_key_table[hashindx][u] == key) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean containsValue(byte value) {
    for (int u = _value_table.length - 1; u >= 0; --u) {
      if (_len[u] == 0) {
        continue;
      }
      for (int v = _len[u]-1;v >= 0; --v) {
        if (_value_table[u][v] == value) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean foreach(LongByteWalker walker) {
    if (size == 0) {
        return true;
    }

    // Visits buckets from the highest index down and each bucket from its last entry; returns
    // false as soon as the walker does.
    for (int i = _key_table.length - 1; i >= 0; --i) {
      if (_len[i] == 0) {
        continue;
      }

      for (int u = _len[i]-1; u >= 0; --u) {
        if (!walker.walk(_key_table[i][u],_value_table[i][u])) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public LongList cloneKeys() {
    // cloneKeys and cloneValues use the same bucket and entry order, so position i in both lists
    // belongs to the same entry.
    LongArrayList list = new LongArrayList(size);
    if (size == 0) {
      return list;
    }
    
    for (int i = _key_table.length - 1; i >= 0; --i) {
      if (_len[i] == 0) {
        continue;
      }

      for (int u = _len[i]-1; u >= 0; --u) {
        list.add(_key_table[i][u]);
      }
    }
    
    return list;
  }
  
  @Override
  public ByteList cloneValues() {
    ByteArrayList list = new ByteArrayList(size);
    if (size == 0) {
      return list;
    }

    for (int i = _value_table.length - 1; i >= 0; --i) {
      if (_len[i] == 0) {
        continue;
      }

      for (int u = _len[i]-1; u >= 0; --u) {
        list.add(_value_table[i][u]);
      }
    }

    return list;
  }
  
  protected class InternalIterator implements LongByteIterator {
    
    protected int modCount;
    protected boolean _found;
    /**
     * Bucket being walked, counting down from the table length.
     */
    protected int hashIndex; //decreasing
    /**
     * Entry index within the bucket, also counting down; -1 before the first next().
     */
    protected int pos; //decreasing
    
    protected InternalIterator()
    {
    	modCount = LongByteHashMap.this.modCount;
    	hashIndex = LongByteHashMap.this._key_table.length;
    	pos = -1;
    }

    @Override
    public boolean next() {
      _found = false;
      if (LongByteHashMap.this.modCount != modCount) {
        throw new ConcurrentModificationException();
      }
      //more entries left in this bucket
      if (pos > 0) {
        // Within a bucket, entries are visited from _len - 1 down to 0.
        --pos;
        _found = true;
        return true;
      }
      // Empty buckets are skipped by their _len count, whether or not they have arrays.
      --hashIndex;
      //look for a new bucket
      while (hashIndex >= 0) {
        if (LongByteHashMap.this._len[hashIndex] != 0) {
          //found a non-empty bucket
          pos = LongByteHashMap.this._len[hashIndex] - 1;
          if (pos != -1) {
            _found = true;
            return true;
          }
        }
        --hashIndex;
      }
      return false;
    }

    @Override
    public void remove() {
      if (!_found) {
        throw new IllegalStateException();
      }
      if (LongByteHashMap.this.modCount != modCount) {
        throw new ConcurrentModificationException();
      }
      
      // now shouldn't throw that again
      assert(hashIndex >= 0);
      _found = false;
      // Move the bucket's last entry, already visited, into pos; the next call's --pos goes on
      // below it.
      int l = --LongByteHashMap.this._len[hashIndex];
      // Example: a bucket of 3 entries at pos 1; _len drops to 2, entry 2 (already visited) moves
      // into slot 1, and the next call steps to 0.
      if (l != pos) {
        LongByteHashMap.this._value_table[hashIndex][pos] = LongByteHashMap.this._value_table[hashIndex][l];
        LongByteHashMap.this._key_table[hashIndex][pos] = LongByteHashMap.this._key_table[hashIndex][l];
      }

      --LongByteHashMap.this.size;
      modCount = ++LongByteHashMap.this.modCount;
    }

    @Override
    public long key() {
      if (!_found) {
        throw new IllegalStateException();
      }
      return LongByteHashMap.this._key_table[hashIndex][pos];
    }

    @Override
    public byte value() {
      if (!_found) {
        throw new IllegalStateException();
      }
      return LongByteHashMap.this._value_table[hashIndex][pos];
    }
  }

  @Override
  public LongByteIterator iterator() {
    return new InternalIterator();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    foreach(new LongByteWalker() {
      @Override
      public boolean walk(long key, byte value) {
        // Each entry prints as key : value on its own line, in foreach order.
        sb.append(key + " : " + value + "\n");
        return true;
      }
    });
    return sb.toString();
  }

}
