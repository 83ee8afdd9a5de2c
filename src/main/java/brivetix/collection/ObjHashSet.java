/*
 * A hash set that keeps each bucket as a growable Object array with a separate per-bucket count in
 * _len, rather than linked entries. add, contains and remove mix the element's hashCode through
 * hash, mask it to a bucket index with indexFor, and scan that bucket from its last filled slot
 * down using equals. When size + 1 reaches threshold, add doubles the table and resize rehashes
 * every element. Structural changes bump modCount, which the iterator checks and which addAll and
 * removeAll compare to report change. A null element throws NullPointerException at its hashCode
 * call.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

public class ObjHashSet<T> implements ObjSet<T>
{
	// default number of buckets
	static final int DEFAULT_INITIAL_CAPACITY = 16;

	// 2^30 (about 1 billion)
	static final int MAXIMUM_CAPACITY = 1 << 30;

	// the default load factor
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	// next resize value
	protected int threshold;

	// load factor
	protected final float loadFactor;

	// total elements
	protected int size = 0;

	// modify count
	protected volatile int modCount = 0;
	
	public final int getModCount() { return modCount; }

	// the element count of each bucket
	protected int[] _len;

	// the buckets
	protected Object[][] _value_table;

	public ObjHashSet(int initialCapacity, float loadFactor)
	{
		if(initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		if(initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		if(loadFactor <= 0 || Float.isNaN(loadFactor))
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		// Rounds up to a power of two so indexFor can mask: 100 becomes 128 with threshold 96, and
		// 0 becomes 1 with threshold 0, so the first add resizes.
		int capacity = 1;
		while(capacity < initialCapacity)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		this.threshold = (int)(capacity * loadFactor);
		this._len = new int[capacity];
		this._value_table = new Object[capacity][];
	}

	public ObjHashSet(int initialCapacity)
	{
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public ObjHashSet()
	{
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		this._len = new int[DEFAULT_INITIAL_CAPACITY];
		this._value_table = new Object[DEFAULT_INITIAL_CAPACITY][];
	}

	public ObjHashSet(ObjSet<T> c)
	{
		// Sizes the table so c fits below threshold: 20 elements give 20 / 0.75 = 26, plus 1 is
		// 27, rounded up to 32 with threshold 24.
		this(Math.max((int)(c.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
		// size is set from c up front because insertInitial and insert never touch it; elements
		// are placed without an equals check, so this relies on c holding distinct elements.
		this.size = c.size();
		final int capacity = this._value_table.length;
		// put elements
		c.foreach(new ObjWalker<T>()
		{
			public boolean walk(T t)
			{
				int index = ObjHashSet.indexFor(ObjHashSet.hash(t.hashCode()), capacity);
	            if(ObjHashSet.this._value_table[index] == null)
	            	ObjHashSet.this.insertInitial(index, t);
	            else
	            	ObjHashSet.this.insert(index, t);
				return true;
			}
		});
	}

	private static int hash(int h)
	{
		h += (h << 15) ^ 0xffffcd7d;
		h ^= (h >>> 10);
		h += (h << 3);
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		return (h ^ (h >>> 16));
	}

	/**
	 * Allocates a fresh 4-slot array, replacing whatever array the slot held, and sets the count
	 * to 1.
	 */
	private final void insertInitial(int index, Object o)
	{
		_value_table[index] = new Object[4];
		_value_table[index][0] = o;
		_len[index] = 1;
	}

	private final void insert(int index, Object o)
	{
		int len = _len[index];
		int newLength;
		Object[] array;
		// A full bucket doubles, 4 to 8 to 16, copying the live elements before appending.
		if(len == _value_table[index].length)
		{// grow the array
			newLength = len << 1;
			array = _value_table[index];
			_value_table[index] = new Object[newLength];
			System.arraycopy(array, 0, _value_table[index], 0, len);
			_value_table[index][len] = o;
			_len[index]++;
			// clean the old array for GC
			for(int k = 0; k < len; ++k)
				array[k] = null;
			// map the old array to the half top, so we can reuse it
			int half = index >>> 1;
			// The emptied array is parked only in an empty slot; a later add that finds this
			// non-null slot goes through insert and appends into it, since its _len is 0.
			if(_value_table[half] == null)
				_value_table[half] = array;
		}
		else
		{
			_value_table[index][len] = o;
			_len[index]++;
		}
	}

	private final void resize(int newCapacity)
	{
		// At the size cap the table stays as it is and threshold becomes Integer.MAX_VALUE, so add
		// stops asking for resizes.
		if(_value_table.length == MAXIMUM_CAPACITY)
		{
			threshold = Integer.MAX_VALUE;
			return;
		}
		int[] oldLens = _len;
		_len = new int[newCapacity];
		Object[][] oldTable = _value_table;
		_value_table = new Object[newCapacity][];
		Object o;
		int newIndex;
		// Each old element is rehashed against newCapacity, and old slots are nulled as their
		// elements move.
		for(int i = oldTable.length - 1; i >= 0; --i)
		{
			if(oldLens[i] == 0)
				continue;
			for(int p = oldLens[i] - 1; p >= 0; --p)
			{
				o = oldTable[i][p];
				newIndex = indexFor(hash(o.hashCode()), newCapacity);
				if(_value_table[newIndex] == null)
					insertInitial(newIndex, o);
				else
					insert(newIndex, o);
				oldTable[i][p] = null;
			}
			// map the old array to the half top, so we can reuse it
			int half = i >>> 1;
			if(_value_table[half] == null)
				_value_table[half] = oldTable[i];
		}
		// The add that triggered this resize bumps modCount again after inserting.
		threshold = (int)(newCapacity * loadFactor);
		++modCount;
	}

	private static final int indexFor(int h, int length)
	{
		// Masking equals a modulo only because every table length is a power of two.
		return h & (length - 1);
	}
    
	public int size()
	{
		return this.size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public boolean contains(T o)
	{
		int index = indexFor(hash(o.hashCode()), _value_table.length);
		// Emptiness is judged by _len, not by a null slot, because parked arrays leave non-null
		// slots holding nothing.
		if(_len[index] == 0)
			return false;
		for(int k = _len[index] - 1; k >= 0; --k)
			if(_value_table[index][k].equals(o))
				return true;
		return false;
	}

	public Object[] toArray()
	{
		// Buckets are copied from the highest index down, so the order follows bucket layout, not
		// insertion.
		Object[] array = new Object[size];
		int pos = 0; // position in the result set array
		for(int i = _value_table.length - 1; i >= 0; --i)
		{
			if(_len[i] == 0)
				continue;
			System.arraycopy(_value_table[i], 0, array, pos, _len[i]);
			pos += _len[i];
		}
		return array;
	}

	@SuppressWarnings("unchecked")
	public T[] toArray(T[] array)
	{
		// Copies at most array.length elements and never allocates: with size 5 and a 3-slot
		// array, the first 3 in bucket order are written and the same array is returned.
		int remain = Math.min(array.length, size); // remaining element's count
		int pos = 0; // position in the result set array
		int count = 0; // iterated objects in each bucket
		for(int i = _value_table.length - 1; i >= 0; --i)
		{
			if(_len[i] == 0)
				continue;
			count = Math.min(remain, _len[i]);
			System.arraycopy(_value_table[i], 0, array, pos, count);
			pos += count;
			remain -= count;
			if(remain == 0)
				break;
		}
		return array;
	}
    
	@SuppressWarnings("unchecked")
	public boolean add(T o)
	{
		int h = hash(o.hashCode());
		int index = indexFor(h, _value_table.length);
		// A null slot means no element can match, so the equals scan is skipped.
		if(_value_table[index] == null)
		{// empty bucket 
			// With the default table of 16, threshold is 12, so the add that would make size 12
			// first doubles the table to 32; the index is then recomputed for the new length.
			if(size + 1 >= threshold)
			{// resize the bucket array, the old array content will also be reused
				resize(_value_table.length << 1);
				index = indexFor(h, _value_table.length);
				// After the resize the target slot may already hold a filled or parked array, so
				// the element is appended rather than written over.
				if(_value_table[index] != null)
				{
					insert(index, o);
					++modCount;
					++size;
					return true;
				}
			}
			insertInitial(index, o);
			++size;
			++modCount;
			return true;
		}
		else
		{// iterate
			// An equal element already present means no change and no modCount bump.
			for(int k = _len[index] - 1; k >= 0; --k)
				if(_value_table[index][k].equals(o))
					return false;
		}
		if(size + 1 >= threshold)
		{
			resize(_value_table.length << 1);
			index = indexFor(h, _value_table.length);
			// The rehash may have left the new slot null, and insert cannot work on a null slot.
			if(_value_table[index] == null)
			{
				insertInitial(index, o);
				++modCount;
				++size;
				return true;
			}
		}
		insert(index, o);
		++size;
		++modCount;
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean remove(T o)
	{
		int index = indexFor(hash(o.hashCode()), _value_table.length);
		if(_len[index] == 0)
			return false;
		for(int k = _len[index] - 1; k >= 0; --k)
			if(_value_table[index][k].equals(o))
			{
				// Removal swaps the bucket's last element into the hole, so order inside a bucket
				// is not kept.
				int last = --_len[index];
				if(k != last)
					_value_table[index][k] = _value_table[index][last];
				_value_table[index][last] = null;
				--size;
				++modCount;
				return true;
			}
		return false;
	}

	public boolean containsAll(final ObjCollection<T> c)
	{
		// foreach stops at the first element not contained and returns false.
		return c.foreach(new ObjWalker<T>()
		{
			public boolean walk(T t)
			{
				return ObjHashSet.this.contains(t);
			}
		});
	}

	public boolean containsAll(T[] a)
	{
		for(T o : a)
			if(!this.contains(o))
				return false;
		return true;
	}

	public boolean addAll(final ObjCollection<T> c)
	{
		// add bumps modCount only when it inserts, so a changed count means at least one element
		// was new.
		final int modify = this.modCount;
		c.foreach(new ObjWalker<T>()
		{
			public boolean walk(T t)
			{
				ObjHashSet.this.add(t);
				return true;
			}
		});
		return modify != this.modCount;
	}

	public boolean addAll(T[] a)
	{
		final int modify = this.modCount;
		for(T o : a)
			this.add(o);
		return modify != this.modCount;
	}

	public boolean retainAll(final ObjCollection<T> c)
	{
		boolean modify = false;
		for(int i = _value_table.length - 1; i >= 0; --i)
		{
			if(_len[i] == 0)
				continue;
			// Scanning downward keeps the swap correct: the element moved into slot k comes from a
			// slot already checked.
			for(int k = _len[i] - 1; k >= 0; --k)
			{
				if(!c.contains((T)_value_table[i][k]))
				{
					modify = true;
					int last = --_len[i];
					if(k != last)
						_value_table[i][k] = _value_table[i][last];
					_value_table[i][last] = null;
					--size;
				}
			}
		}
		if(modify)
		{
			++modCount;
			return true;
		}
		return false;
	}

	public boolean retainAll(T[] a)
	{
		boolean modify = false;
		for(int i = _value_table.length - 1; i >= 0; --i)
		{
			if(_len[i] == 0)
				continue;
			for(int k = _len[i] - 1; k >= 0; --k)
			{
				// Elements are matched with equals, so a may be in any order.
				if(!Arrays.asList(a).contains(_value_table[i][k]))/* not contained */
				{
					modify = true;
					int last = --_len[i];
					if(k != last)
						_value_table[i][k] = _value_table[i][last];
					_value_table[i][last] = null;
					--size;
				}
			}
		}
		if(modify)
		{
			++modCount;
			return true;
		}
		return false;
	}

	public boolean removeAll(ObjCollection<T> c)
	{
		final int modify = this.modCount;
		c.foreach(new ObjWalker<T>()
		{
			public boolean walk(T t)
			{
				ObjHashSet.this.remove(t);
				return true;
			}
		});
		return modify != this.modCount;
	}

	public boolean removeAll(T[] a)
	{
		final int modify = this.modCount;
		for(T o : a)
			this.remove(o);
		return modify != this.modCount;
	}

	public void clear()
	{
		// Buckets keep their arrays and the table keeps its length; only slots and counts are
		// reset.
		for(int i = _len.length - 1; i >= 0; --i)
			if(_len[i] != 0)
			{
				for(int k = _len[i] - 1; k >= 0; --k)
					_value_table[i][k] = null;
				_len[i] = 0;
			}
		size = 0;
		++modCount;
	}

	public boolean foreach(final ObjWalker<T> t)
	{
		// An empty set returns true without calling the walker.
		if(size == 0)
			return true;
		for(int i = _value_table.length - 1; i >= 0; --i)
			if(_len[i] != 0)
				for(int k = _len[i] - 1; k >= 0; --k)
				{
					// A false from walk ends the walk and is returned.
					if(!t.walk((T)_value_table[i][k]))
						return false;
				}
		return true;
	}

	public ObjIterator<T> iterator()
	{
		return new InternalIterator();
	}

	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		this.foreach(new ObjWalker<T>()
		{
			public boolean walk(T t)
			{
				// Each element gets its own line, in foreach's bucket order.
				sb.append(t.toString() + "\n");
				return true;
			}
		});
		return sb.toString();
	}
    
    /**
     * Walks buckets from the top index down and, inside each, from the last slot to 0; next() must
     * return true before value() or remove().
     */
    protected class InternalIterator implements ObjIterator<T>
    {
    	/**
    	 * Snapshot of the set's modCount; any change not made through this iterator makes next()
    	 * and remove() throw.
    	 */
    	protected int modCount = ObjHashSet.this.modCount;
    	protected boolean _found;
    	/**
    	 * Starts one past the last bucket so the first next() moves onto the top bucket.
    	 */
    	protected int hashIndex = ObjHashSet.this._value_table.length;
    	protected int pos = -1;
    	
        public boolean next()
        {
        	_found = false;
        	if(ObjHashSet.this.modCount != modCount)
        		throw new ConcurrentModificationException();
        	// pos 0 means the bucket is finished; a bucket with _len 3 yields pos 2, 1, 0 and then
        	// moves on.
        	if(pos > 0)
        	{
        		--pos;
        		_found = true;
        		return true;
        	}
        	--hashIndex;
        	while(hashIndex >= 0)
        	{
        		if(ObjHashSet.this._len[hashIndex] == 0)
        		{
        			--hashIndex;
        			continue;
        		}
        		pos = ObjHashSet.this._len[hashIndex] - 1;
        		if(pos != -1)
        		{
        			_found = true;
        			return true;
        		}
        		--hashIndex;
        	}
        	return false;
        }

        public void remove()
        {
        	// remove is allowed once per successful next(), since _found is cleared below.
        	if(!_found)
        		throw new IllegalStateException();
            assert hashIndex >= 0;
            if(ObjHashSet.this.modCount != modCount)
                throw new ConcurrentModificationException();
            _found = false;
            int last = --ObjHashSet.this._len[hashIndex];
            // the moved last element was already visited, since buckets are walked backwards
            if(pos != last)
            {
                ObjHashSet.this._value_table[hashIndex][pos] = ObjHashSet.this._value_table[hashIndex][last];
            }
            ObjHashSet.this._value_table[hashIndex][last] = null;
            --ObjHashSet.this.size;
            // Keeps this iterator's snapshot in step with its own removal so iteration can go on.
            modCount = ++ObjHashSet.this.modCount;
        }

        public T value()
        {
        	if(!_found)
        		throw new IllegalStateException();
            return (T)ObjHashSet.this._value_table[hashIndex][pos];
        }
    }
}
