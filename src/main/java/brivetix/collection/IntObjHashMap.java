/*
 * Maps primitive int keys to object values using per-bucket arrays instead of linked entries. A
 * mixed hash masked by the power-of-two table length picks a bucket, and each bucket keeps
 * parallel key and value arrays whose first _len[i] slots are live. put and putIfAbsent grow the
 * table through resize, then append through insertInitial or insert. remove and the iterator fill
 * gaps by moving the bucket's last entry into the freed slot. modCount ties every change to the
 * fail-fast check in InternalIterator.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

@SuppressWarnings("all")
public class IntObjHashMap<V> implements IntObjMap<V> {

	static final int DEFAULT_INITIAL_CAPACITY = 1 << 4; // 16
	
	static final int MAXIMUM_CAPACITY = 1 << 30;
	
	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	
	/**
	 * Growth trigger: put and putIfAbsent resize when size + 1 reaches it. With capacity 16 and
	 * load factor 0.75 the threshold is 12, so the table doubles when the twelfth entry is added.
	 */
	protected int threshold;
	
	protected final float loadFactor;
	
	protected int size = 0;
	
	/**
	 * Bumped by each insertion, removal, clear, resize and replacement of a value by a different
	 * reference; InternalIterator compares it with its own copy to fail fast.
	 */
	protected volatile int modCount = 0;
	
	public final int getModCount() { return modCount; }
	
	/**
	 * Live entries per bucket; slots at or past this count are spare and may still hold stale
	 * keys, so every scan is bounded by it rather than by the array length.
	 */
	protected int[] _len;		// KEY개 수
	
	/**
	 * A null row means the bucket has never been given arrays, which decides between insertInitial
	 * and insert.
	 */
	protected int[][] _key_table;			// KEY
	
	/**
	 * Rows align with _key_table: the value for _key_table[i][j] is _value_table[i][j].
	 */
	protected Object[][] _value_table;		// VALUE

	
	
	/**
	 * Sets only the load factor and leaves threshold at 0 and all three tables null, so a subclass
	 * using it must allocate them before any lookup or insertion.
	 */
	protected IntObjHashMap(float loadFactor) { this.loadFactor = loadFactor; }	// Dummy
	
	
	 public IntObjHashMap(int initialCapacity, float loadFactor) {
	    if (initialCapacity < 0) {
	      throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
	    }
	    if (initialCapacity > MAXIMUM_CAPACITY) {
	      initialCapacity = MAXIMUM_CAPACITY;
	    }
	    if ((loadFactor <= 0) || Float.isNaN(loadFactor)) {
	      throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
	    }
	    // Round up to a power of two so indexFor can mask instead of dividing; for example 10
	    // becomes 16 with threshold 12.
	    int capacity = 1;
	    while (capacity < initialCapacity) {
	      capacity <<= 1;
	    }
	    this.loadFactor = loadFactor;
	    threshold = (int) (capacity * loadFactor);
	    _len = new int[capacity];
	    _key_table = new int[capacity][];
	    _value_table = new Object[capacity][];
	  }
	 
	
	public IntObjHashMap(int initialCapacity) {
	    this(initialCapacity, DEFAULT_LOAD_FACTOR);
	  }
	
	
	 public IntObjHashMap() {
	    // Same result as capacity 16 with load factor 0.75, giving threshold 12.
	    this.loadFactor = DEFAULT_LOAD_FACTOR;
	    this.threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
	    this._len = new int[DEFAULT_INITIAL_CAPACITY];
	    this._key_table = new int[DEFAULT_INITIAL_CAPACITY][];
	    this._value_table = new Object[DEFAULT_INITIAL_CAPACITY][];	    
	  }
	 
	
	public IntObjHashMap(IntObjMap<? extends V> map) {
	    // Sizes the table so the copied entries stay under the threshold: 20 entries give 20 /
	    // 0.75 + 1 = 27, rounded up to capacity 32 with threshold 24.
	    this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1,
	                  DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
	    
	    // Size is set up front, and entries are appended with no duplicate check or resize,
	    // relying on the source map holding each key once.
	    size = map.size();
	    IntObjIterator<? extends V> iterator = map.iterator();
	    int length = _key_table.length;
	    while (iterator.next()) {
	      final int key = iterator.key();
	      final int hash = hash(key);
	      int i = indexFor(hash, length);
	      if (_key_table[i] == null) {
	        insertInitial(i, key, iterator.value());
	      } else {
	        insert(i, key, iterator.value());
	      }
	    }
	  }
	
	
	
	
	// integer bit-mixing hash
	private static int hash(int key) {
		key += (key << 15 ^ 0xffffcd7d);
		// The right shifts fold high bits downward, so the low bits kept by indexFor also depend
		// on the upper part of the key.
		key ^= (key >>> 10);
		key += (key << 3);
		key ^= (key >>> 6);
		key += (key << 2) + (key << 14);
		return key ^ (key >>> 16);
	}
	
	/**
	 * Gives a bucket fresh four-slot arrays holding one entry; it overwrites whatever row is there
	 * and leaves size and modCount to the caller.
	 */
	protected final void insertInitial(int i, int key, Object value){

	    _key_table[i] = new int[4];
	    _key_table[i][0] = key;
	    _value_table[i] = new Object[4];
	    _value_table[i][0] = value;
	    _len[i] = 1;    
	  }
	
	
	/**
	 * Rehashes every live entry into tables of newCapacity buckets; callers pass double the
	 * current length, which keeps it a power of two.
	 */
	protected final void resize(int newCapacity){
	     // At the maximum length the table stays as it is, and the threshold is lifted so growth
	     // is not attempted again.
	     if (_value_table.length == MAXIMUM_CAPACITY){
	          threshold = Integer.MAX_VALUE;
	          return;
	     }
	     int[] _oldLen = _len;
	     _len = new int[newCapacity];
	     int[][] _oldKey = _key_table;
	     _key_table = new int[newCapacity][];
	     Object[][] _oldValue = _value_table;
	     _value_table = new Object[newCapacity][];
	     for (int k = _oldKey.length -1; k >= 0; k--){
	          if (_oldLen[k] == 0) continue;
	          for (int s = _oldLen[k] - 1; s >= 0; s--){   
	               int _i = indexFor(hash(_oldKey[k][s]), newCapacity);
	               if (_key_table[_i] == null){
	                    insertInitial(_i, _oldKey[k][s], _oldValue[k][s]);
	               }
	               else{
	                    insert(_i, _oldKey[k][s], _oldValue[k][s]);
	               }
	               // Clearing the old value slot lets the old arrays be handed on below without
	               // keeping references alive.
	               _oldValue[k][s] = null;
	          }
	         
	          // parent에 빈자리 있으면 기존 배열 재사용
	          int _parent = k >>> 1;
	          // The emptied arrays become the row of new bucket k >>> 1 when that bucket got no
	          // entries; its _len stays 0, so their stale keys are ignored and later inserts write
	          // over them.
	          if (_key_table[_parent] == null){
	               _key_table[_parent] = _oldKey[k];
	               _value_table[_parent] = _oldValue[k];
	          }
	     }
	     threshold = (int)(newCapacity * loadFactor);
	     // Counts as a modification, so iterators made before the growth throw rather than walk
	     // the new layout.
	     modCount++;
	}
	
	
	public int size() {
	    return size;
	  }

	public boolean isEmpty() {
	    return size == 0;
	  }
	
	/**
	 * Keeps the low bits of the hash; this works only because every table length is a power of
	 * two.
	 */
	protected static final int indexFor(int h, int length){ return h & (length-1); }	
	
	
	/**
	 * Scans only the live slots of the key's bucket; a null result means absent, since put and
	 * putIfAbsent reject null values.
	 */
	public V get(int key){
	     final int _i = indexFor(hash(key), _value_table.length);
	     if (_len[_i] == 0) return null;
	     for (int pos = _len[_i] - 1; pos >= 0; pos--){
	          if (_key_table[_i][pos] == key){
	               return (V) _value_table[_i][pos];
	          }
	     }
	     return null;
	 }
	
	
	/**
	 * Appends to a bucket whose row is already non-null; the caller must update size and modCount.
	 */
	protected final void insert(int index, int key, Object value) { 
	     
		final int _pos = _len[index];
       // A full bucket gets arrays of double length, e.g. 4 slots to 8; the live prefix is copied
       // and the new entry goes at the old length.
       if(_pos == _key_table[index].length) {
			final int newCapacity = _pos << 1;
			int[] _oldKey = _key_table[index];
			int[] _newKey = new int[newCapacity];
			System.arraycopy(_oldKey, 0, _newKey, 0, _pos);
			_newKey[_pos] = key;
			Object[] _oldValue = _value_table[index];
			Object[] _newValue = new Object[newCapacity];
			System.arraycopy(_oldValue, 0, _newValue, 0, _pos);
			_newValue[_pos] = value;
			_key_table[index]   = _newKey;
			_value_table[index] = _newValue;
			_len[index]++;
			// The old value array is cleared before it may be handed to another bucket.
			for (int p = 0 ; p < _pos; p++) _oldValue[p] = null;
			
			// (1-3) parent에 빈자리 있으면
			int parent = index >>> 1;
			// Retired arrays go to bucket index >>> 1 if it has none; its _len is still 0 there,
			// so a later insert overwrites their stale contents.
			if (_key_table[parent] == null) {
				_key_table[parent] = _oldKey;
				_value_table[parent]   = _oldValue;
			}
		}
		// (2) 자리남으면 그냥...
		else {
			_key_table[index][_pos] = key;
			_value_table[index][_pos] = value;
			_len[index]++;
		}
	    
	}
	
	
	public V put(int key, V value){
	    
		// Null values are refused, so a null return can mean the key was absent.
		if (value== null) throw new NullPointerException();
	     final int hash = hash(key);
	     int _i = indexFor(hash, _key_table.length);

	     // An empty bucket cannot hold the key, so only growth is checked; after resize the
	     // recomputed bucket may already have entries or donated arrays, hence insert instead of
	     // insertInitial.
	     if (_key_table[_i] == null) {
	    	 if (size + 1 >= threshold)     { // size == threshold이면 여유 없으니까 사이즈 오버다.
	    		 final int _newlen = _key_table.length << 1;
	    		 resize(_newlen);
	    		 _i = indexFor(hash, _key_table.length);
	    		 if (_key_table[_i] != null) 	{ insert(_i, key, value);             modCount++; size++;  return  null; }
	    	 }
	    	 insertInitial(_i, key, value);         modCount++; size++;  return  null;  		     
	     } 

	     // An existing key is replaced in place without changing size; storing the same reference
	     // again returns it and leaves modCount untouched.
	     for (int pos = _len[_i] - 1; pos >= 0; pos--){
	          if (_key_table[_i][pos] == key){
	               if (_value_table[_i][pos] == value) return  value;

	               Object oldValue = _value_table[_i][pos];
	               _value_table[_i][pos] = value;
	               modCount++;
	               
	               
	               return  (V) oldValue;
	          } 
	     }
	     // A new key in an occupied bucket is checked for growth before the append, so the entry
	     // lands in the resized table.
	     if (size + 1 >= threshold){
	          final int _newlen = _key_table.length << 1;
	          resize(_newlen);
	          _i = indexFor(hash, _key_table.length);
	          if (_key_table[_i] == null){ insertInitial(_i, key, value); modCount++; size++;   return null;  }
	     }
	     insert(_i, key, value);    modCount++;     size++;
	     return null;
	}
		
	
	/**
	 * Follows the same growth and placement steps as put, but an existing mapping is returned
	 * unchanged and counts as no modification.
	 */
	public V putIfAbsent(int key, V value){
	     if (value == null)
	          throw new NullPointerException();
	     final int hash = this.hash(key);
	     int index = this.indexFor(hash, this._key_table.length);	    
	     if (_key_table[index] == null) {
	    	 if (size + 1 >= threshold)     { // size == threshold이면 여유 없으니까 사이즈 오버다.
	    		 final int newCapacity = _key_table.length << 1;
	    		 resize(newCapacity);
	    		 index = this.indexFor(hash, _key_table.length);
	    		 if (_key_table[index] != null) 	{ insert(index, key, value); modCount++; size++; return null; }
	    	 }
	    	 insertInitial(index, key, value); modCount++; size++; return  null;  		     
	     } 
	     for (int pos = _len[index] - 1; pos >= 0; pos--){
	          if (_key_table[index][pos] == key){
	               return  (V) _value_table[index][pos];
	          } 
	     }
	     if (size + 1 >= threshold) { 
	    	 final int newCapacity = _key_table.length << 1;
	    	 resize(newCapacity);
	    	 index = this.indexFor(hash, _key_table.length);
	    	 if (_key_table[index] == null)	{ insertInitial(index, key, value);         modCount++; size++;  return  null; }
	     }
	     insert(index, key, value);    modCount++;     size++;
	     return null;
	}
	
	
	/**
	 * Removes by moving the bucket's last entry into the freed slot, keeping live entries packed
	 * in the first _len slots; order within a bucket therefore changes.
	 */
	public V remove(int key){
	     final int index = indexFor(hash(key), _key_table.length);
	     if (_len[index] == 0) return null;
	     final int last = _len[index] - 1;
	     for (int s = last; s >= 0; s--){
	          if (_key_table[index][s] == key){
	               Object oldValue = _value_table[index][s];
	               // Removing the last slot only drops its value; the key remains as a stale slot
	               // beyond _len.
	               if (s == last){
	                    _value_table[index][s] = null;
	               }
	               else{
	                    _value_table[index][s] = _value_table[index][last];
	                    _value_table[index][last] = null;
	                    _key_table[index][s] = _key_table[index][last];                  
	               }
	               _len[index]--;
	               modCount++;
	               size--;
	               return (V) oldValue;
	          }
	     }
	     return null;
	}
	
	
	/**
	 * Copies through put, so each entry follows the usual growth and replacement rules; the walker
	 * always returns true, so the whole source is visited.
	 */
	public void putAll(final IntObjMap<V> map){
	     map.foreach(new IntObjWalker<V>(){
	          @Override
	          public boolean walk(int key, V value){
	               put(key, value);
	               return true;
	          }
	     });
	}
	
	
	/**
	 * Empties the map but keeps the capacity and every bucket's arrays, which later inserts reuse
	 * through insert; values are nulled so they can be collected.
	 */
	public void clear(){
		for (int k = _value_table.length - 1; k >= 0; k--){
			if (_len[k] == 0) continue;
	        for (int pos = _len[k] - 1; pos >= 0; pos--){
	        	_value_table[k][pos] = null;
	        }
			_len[k] = 0;
	     }
	     size = 0;
	     modCount++;		
	}
	

	public boolean containsKey(int key){
	     int index = indexFor(hash(key), _key_table.length);
	     if (_len[index] == 0) return false;
	     for (int pos = _len[index] - 1; pos >= 0; pos--){
	          if (_key_table[index][pos] == key){
	               return true;
	          }
	     }
	     return false;
	}
	
	
	/**
	 * Linear scan of all live entries using each stored value's equals; a null argument throws.
	 */
	public boolean containsValue(final V value){
	     if (value == null) throw new NullPointerException();
	     for (int k = _value_table.length-1; k >= 0; k--){
	          if (_len[k]== 0) continue;    // skip case
	          for (int pos = _len[k] - 1; pos >= 0; pos--){
	               if(_value_table[k][pos].equals(value)){ return true;}
	          }
	     }
	     return false;
	}
	
	
	/**
	 * Visits buckets from the highest index down and slots from last to first; returns false as
	 * soon as the walker does, and true when all entries were visited or the map is empty.
	 */
	public boolean foreach(IntObjWalker<V> walker){
	     if(size == 0) return true;
	     for (int k = _key_table.length - 1; k >= 0; k--){
	          if (_len[k] == 0) continue;
	          for(int s = _len[k] - 1; s >= 0; s--){
	               if(!walker.walk(_key_table[k][s], (V)_value_table[k][s])) return false;
	          }
	     }
	     return true;
	}
	
	
	/**
	 * Snapshot in foreach order; cloneValues uses the same order, so with no change in between the
	 * i-th key pairs with the i-th value.
	 */
	public IntList cloneKeys() {
		IntArrayList list_ret = new IntArrayList(size);
	    if(size==0) return list_ret;
		for (int k = _key_table.length-1; k >= 0; k--) {
	          if (_len[k]== 0) continue;    // skip case
	          for(int s = _len[k] - 1; s >= 0; s--) {
	             list_ret.add(_key_table[k][s]);
	          }
	     }
	     return list_ret;	
	}
	
	
	public ObjList<V> cloneValues() {
		ObjArrayList<V> list_ret = new ObjArrayList<V>(size);
	    if (size==0) return list_ret;
	     for (int k = _value_table.length-1; k >= 0; k--) {
	          if (_len[k]== 0) continue;    // skip case
	          for(int s = _len[k] - 1; s >= 0; s--) {
	               list_ret.add((V)_value_table[k][s]);
	          }
	     }
	     return list_ret;	
	}
	
	
	/**
	 * The returned iterator fails fast on outside changes but allows its own remove.
	 */
	public IntObjIterator<V> iterator() {
	     return new InternalIterator();
	}
	
	
	/**
	 * Writes one key : value line per entry, in foreach order.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		this.foreach( new IntObjWalker<V>()	{
				public boolean walk(int key, V value) {
					sb.append(key + " : " + value.toString() + "\n");
					return true;
				}
			} );
		return sb.toString();
	}
	
	
	
	/**
	 * Walks in foreach order, with hashIndex moving down the table and pos moving down the live
	 * slots of the current bucket; _found gates key, value and remove.
	 */
	protected class InternalIterator implements IntObjIterator<V> {

		protected int modCount;
		protected boolean _found;
		protected int hashIndex;
		protected int pos; 

		/**
		 * Starts one past the last bucket with pos at -1, so the first next call moves to the
		 * highest non-empty bucket.
		 */
		public InternalIterator() {
			this.modCount = IntObjHashMap.this.modCount;
			hashIndex = _key_table.length;
			pos = -1; 
		}

		
		public boolean next() {
			_found = false;
			if(modCount != IntObjHashMap.this.modCount) throw new ConcurrentModificationException();
			// Slots remain below pos in the current bucket.
			if(pos > 0) {
				pos--;
				_found = true;
				return true;
			}
			hashIndex--; // 다음 버킷으로 이동
			while (hashIndex >= 0) {
				if (_len[hashIndex] != 0){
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


		/**
		 * Fills the removed slot with the bucket's last live entry, which sits above pos and was
		 * already visited, so the next call continues at pos - 1 without skipping or repeating;
		 * the iterator's own modCount is resynced so iteration can go on.
		 */
		public void remove() {
			if(!_found) throw new IllegalStateException();
			if(modCount != IntObjHashMap.this.modCount) throw new ConcurrentModificationException();
			assert hashIndex >= 0;
			_found = false;
			int newLen = --_len[hashIndex];			
			if(newLen == pos)  {
				_value_table[hashIndex][pos] = null; // garbage collection
			} else	{
				// Move the very last key and value to the position where we just removed the mapping
				_value_table[hashIndex][pos] = _value_table[hashIndex][newLen];
				_value_table[hashIndex][newLen] = null; // garbage collection
				_key_table[hashIndex][pos] = _key_table[hashIndex][newLen];
			}
			IntObjHashMap.this.size--;
			modCount = ++IntObjHashMap.this.modCount;
		}		
		
		
		public int key() {
			if (!_found) throw new IllegalStateException();
		      return _key_table[hashIndex][pos];
		}
		

		public V value() {
			if (!_found) throw new IllegalStateException();
		       return (V) _value_table[hashIndex][pos];
		}		

	} // end of InternalIterator
	
	
	
} // end of IntObjHashMap
