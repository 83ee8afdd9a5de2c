/*
 * Maps short keys to long values with a hash table of power-of-two length, whose buckets each hold
 * parallel key and value arrays plus a live count in _len. Lookups hash a key to one bucket and
 * scan only its first _len entries from the end, so arrays left behind by clear, remove or resize
 * never expose stale data. put grows the table through resize and grows a full bucket through
 * insert, and both hand replaced arrays to an unallocated bucket for reuse. Changes bump modCount,
 * which InternalIterator compares with its own copy.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class ShortLongHashMap
implements ShortLongMap
{
	static final int DEFAULT_INITIAL_CAPACITY=16;
	static final int MAXIMUM_CAPACITY=1<<30;
	static final float DEFAULT_LOAD_FACTOR=0.75f;
	protected int threshold;
	protected final float loadFactor;
	protected int size = 0;
	/**
	 * Bumped by structural changes and by value updates; iterators throw
	 * ConcurrentModificationException when it no longer matches their copy.
	 */
	protected volatile int modCount = 0;
	/**
	 * _len[i] is the live entry count of bucket i; a bucket is empty when this is zero, even if
	 * its arrays are non-null.
	 */
	protected int _len[];
	protected short _key_table[][];
	protected long _value_table[][];
	/**
	 * Returned by get, put and remove when a key is absent; the public constructors reject
	 * positive values, so it is zero or negative.
	 */
	protected final long _no_entry_value;
	public final int getModCount()
	{
		return modCount;
	}
	/**
	 * Sets only the load factor and no-entry value; threshold stays zero and the three tables stay
	 * null until assigned.
	 */
	protected ShortLongHashMap(float loadFactor,long noEntryValue)
	{
		this.loadFactor=loadFactor;
		_no_entry_value=noEntryValue;
	}
	public ShortLongHashMap(int initialCapacity,float loadFactor,long noEntryValue)
	{
		if(noEntryValue>0)throw new RuntimeException("invalid no entry value");
		if(initialCapacity<0)throw new IllegalArgumentException("Illegal initial capacity: "+initialCapacity);
		if(initialCapacity>MAXIMUM_CAPACITY)initialCapacity=MAXIMUM_CAPACITY;
		if(loadFactor<=0||Float.isNaN(loadFactor))throw new IllegalArgumentException("Illegal load factor: "+loadFactor);
		// Rounds up to a power of two, as indexFor masks with length-1: a request of 20 gives 32
		// with threshold 24 at load 0.75, and 0 gives 1.
		int capacity=1;
		while(capacity<initialCapacity)capacity<<=1;
		this.loadFactor=loadFactor;
		threshold=(int)(capacity*loadFactor);
		_len=new int[capacity];
		_key_table=new short[capacity][];
		_value_table=new long[capacity][];
		_no_entry_value=noEntryValue;
	}
	public ShortLongHashMap(int initialCapacity,long noEntryValue)
	{
		this(initialCapacity,DEFAULT_LOAD_FACTOR,noEntryValue);
	}
	public ShortLongHashMap(long noEntryValue)
	{
		if(noEntryValue>0)throw new RuntimeException("invalid no entry value");
		this.loadFactor=DEFAULT_LOAD_FACTOR;
		threshold=(int)(DEFAULT_INITIAL_CAPACITY*DEFAULT_LOAD_FACTOR);
		_len=new int[DEFAULT_INITIAL_CAPACITY];
		_key_table=new short[DEFAULT_INITIAL_CAPACITY][];
		_value_table=new long[DEFAULT_INITIAL_CAPACITY][];
		_no_entry_value=noEntryValue;
	}
	public ShortLongHashMap()
	{
		this(Long.MIN_VALUE);
	}
	public ShortLongHashMap(ShortLongMap shortLongMap)
	{
		// Sizes the table so the copy stays under threshold: 30 entries give 30/0.75+1 = 41, which
		// is rounded up to 64 with threshold 48.
		this(Math.max((int)(shortLongMap.size()/DEFAULT_LOAD_FACTOR)+1,DEFAULT_INITIAL_CAPACITY),DEFAULT_LOAD_FACTOR,shortLongMap.no_entry_value());
		// size is set up front and entries are placed with no duplicate check or resize, relying
		// on the source holding each key once.
		size=shortLongMap.size();
		ShortLongIterator itr=shortLongMap.iterator();
		short key;
		int i;
		final int length=_key_table.length;
		while(itr.next())
		{
			key=itr.key();
			i=indexFor(hash(key),length);
			if(_key_table[i]==null)insertInitial(i,key,itr.value());
			else insert(i,key,itr.value());
		}
	}
	/**
	 * Mixes the sign-extended key with shifts, adds and xors; indexFor then keeps only the low
	 * bits to pick the bucket.
	 */
	private static int hash(short key)
	{
		int h=key;
		h+=(h<<15^0xFFFFCD7D);
		h^=h>>>10;
		h+=(h<<3);
		h^=h>>>6;
		h+=((h<<2)+(h<<14));
		return h^h>>>16;
	}
	public long no_entry_value()
	{
		return _no_entry_value;
	}
	/**
	 * Callers first check that the bucket's arrays are null, since this replaces them with fresh
	 * four-slot arrays.
	 */
	private final void insertInitial(int i,short key,long value)
	{
		_key_table[i]=new short[4];
		_key_table[i][0]=key;
		_value_table[i]=new long[4];
		_value_table[i][0]=value;
		_len[i]=1;
	}
	private final void resize(int newCapacity)
	{
		// At maximum length growth stops, and threshold is raised so that put stops asking for
		// resizes.
		if(_value_table.length==MAXIMUM_CAPACITY)
		{
			threshold=Integer.MAX_VALUE;
			return;
		}
		int oldLen[]=_len;
		_len=new int[newCapacity];
		final short oldKey[][]=_key_table;
		_key_table=new short[newCapacity][];
		final long oldValue[][]=_value_table;
		_value_table=new long[newCapacity][];
		short key;
		int hash,i;
		// On doubling, the entries of old bucket i land in new bucket i or in new bucket i plus
		// the old length.
		for(i=oldKey.length-1;i>=0;i--)if(oldLen[i]!=0)
		{
			for(int j=oldLen[i]-1;j>=0;j--)
			{
				key=oldKey[i][j];
				hash=indexFor(hash(key),newCapacity);
				if(_key_table[hash]==null)insertInitial(hash,key,oldValue[i][j]);
				else insert(hash,key,oldValue[i][j]);
			}
			// reuse the drained bucket arrays in a still unallocated bucket
			if(_key_table[hash=i>>>1]==null)
			{
				// The new bucket's _len is still 0, so insert treats these arrays as empty and
				// overwrites them from slot 0.
				_key_table[hash]=oldKey[i];
				_value_table[hash]=oldValue[i];
			}
		}
		threshold=(int)(newCapacity*loadFactor);
		// Open iterators hold bucket positions for the old layout, so they must throw on their
		// next call.
		modCount++;
	}
	public int size()
	{
		return size;
	}
	public boolean isEmpty()
	{
		return size==0;
	}
	private static final int indexFor(final int hash,final int length)
	{
		// Keeps the low bits of the hash, which is a valid index only because table lengths are
		// powers of two.
		return hash&(length-1);
	}
	public long get(final short key)
	{
		final int i=indexFor(hash(key),_value_table.length);
		// Tests _len rather than null, since cleared, drained or recycled buckets keep their
		// arrays.
		if(_len[i]==0)return _no_entry_value;
		for(int pos=_len[i]-1;pos>=0;pos--)if(_key_table[i][pos]==key)return _value_table[i][pos];
		return _no_entry_value;
	}
	public long get(final short key,final long defaultValue)
	{
		final int i=indexFor(hash(key),_value_table.length);
		if(_len[i]==0)return defaultValue;
		for(int pos=_len[i]-1;pos>=0;pos--)if(_key_table[i][pos]==key)return _value_table[i][pos];
		return defaultValue;
	}
	private final void insert(final int bucketIndex,final short key,final long value)
	{
		final int pos=_len[bucketIndex];
		// A full bucket doubles its arrays, so a bucket started by insertInitial grows from 4 to 8
		// to 16 slots.
		if(pos==_key_table[bucketIndex].length)
		{
			final int newCap=pos<<1;
			final short a[]=_key_table[bucketIndex];
			short b[]=new short[newCap];
			System.arraycopy(a,0,b,0,pos);
			b[pos]=key;
			final long c[]=_value_table[bucketIndex];
			long d[]=new long[newCap];
			System.arraycopy(c,0,d,0,pos);
			d[pos]=value;
			_key_table[bucketIndex]=b;
			_value_table[bucketIndex]=d;
			_len[bucketIndex]++;
			// reuse the replaced arrays in a still unallocated bucket
			final int i;
			if(_key_table[i=bucketIndex>>>1]==null)
			{
				// That bucket's _len is 0, so the recycled arrays serve only as empty storage.
				_key_table[i]=a;
				_value_table[i]=c;
			}
		}
		else
		{
			_key_table[bucketIndex][pos]=key;
			_value_table[bucketIndex][pos]=value;
			_len[bucketIndex]++;
		}
	}
	public long put(final short key,final long value)
	{
		int i=indexFor(hash(key),_key_table.length);
		// A null bucket cannot hold the key, so the search is skipped.
		if(_key_table[i]==null)
		{
			// The table doubles when the new size would reach threshold: at length 16 with
			// threshold 12, adding a new key while size is 11 resizes to 32 first.
			if((size+1)>=threshold)
			{
				resize(_key_table.length<<1);
				// The index is recomputed for the new length, and that bucket may already hold
				// arrays from rehashing or recycling, hence insert.
				i=indexFor(hash(key),_key_table.length);
				if(_key_table[i]!=null)
				{
					insert(i,key,value);
					modCount++;
					size++;
					return _no_entry_value;
				}
			}
			insertInitial(i,key,value);
			modCount++;
			size++;
			return _no_entry_value;
		}
		for(int pos=_len[i]-1;pos>=0;pos--)if(_key_table[i][pos]==key)
		{
			// Storing an equal value returns it without bumping modCount, so open iterators stay
			// valid.
			if(_value_table[i][pos]==value)return value;
			final long oldValue=_value_table[i][pos];
			_value_table[i][pos]=value;
			modCount++;
			return oldValue;
		}
		// After this resize the key's new bucket may be null, so insertInitial is used in that
		// case.
		if((size+1)>=threshold)
		{
			resize(_key_table.length<<1);
			i=indexFor(hash(key),_key_table.length);
			if(_key_table[i]==null)
			{
				insertInitial(i,key,value);
				modCount++;
				size++;
				return _no_entry_value;
			}
		}
		insert(i,key,value);
		modCount++;
		size++;
		return _no_entry_value;
	}
	public long remove(final short key)
	{
		final int i=indexFor(hash(key),_key_table.length);
		if(_len[i]==0)return _no_entry_value;
		final int pos=_len[i]-1;
		for(int j=pos;j>=0;j--)if(_key_table[i][j]==key)
		{
			final long value=_value_table[i][j];
			// The bucket's last entry fills the freed slot, so order within a bucket is not kept
			// and the arrays keep their size.
			if(j!=pos)
			{
				_value_table[i][j]=_value_table[i][pos];
				_key_table[i][j]=_key_table[i][pos];
			}
			_len[i]--;
			modCount++;
			size--;
			return value;
		}
		return _no_entry_value;
	}
	public void putAll(ShortLongMap shortLongMap)
	{
		shortLongMap.foreach(
		new ShortLongWalker()
		{
			public boolean walk(final short key,final long value)
			{
				put(key,value);
				return true;
			}
		}
		);
	}
	public void clear()
	{
		// Only the counts are zeroed; the arrays stay allocated, and every reader ignores their
		// contents through _len.
		for(int i=_value_table.length-1;i>=0;i--)
		{
			_len[i]=0;
		}
		size=0;
		modCount++;
	}
	public boolean containsKey(final short key)
	{
		final int i=indexFor(hash(key),_key_table.length);
		if(_len[i]==0)return false;
		for(int pos=_len[i]-1;pos>=0;pos--)if(_key_table[i][pos]==key)return true;
		return false;
	}
	public boolean containsValue(long value)
	{
		// Scans every live entry, so the cost grows with both table length and size.
		for(int i=_value_table.length-1;i>=0;i--)if(_len[i]!=0)
		{
			for(int pos=_len[i]-1;pos>=0;pos--)if(_value_table[i][pos]==value)return true;
		}
		return false;
	}
	public boolean foreach(ShortLongWalker walker)
	{
		// Visits buckets from the highest index down, and each bucket from its last entry; returns
		// false as soon as the walker does.
		if(size==0)return true;
		for(int i=_key_table.length-1;i>=0;i--)if(_len[i]!=0)
		{
			for(int pos=_len[i]-1;pos>=0;pos--)if(!walker.walk(_key_table[i][pos],_value_table[i][pos]))return false;
		}
		return true;
	}
	public ShortList cloneKeys()
	{
		final ShortArrayList list=new ShortArrayList(size);
		if(size==0)return list;
		// Follows the same bucket and slot order as cloneValues, so with no change in between the
		// two lists line up index by index.
		for(int i=_key_table.length-1;i>=0;i--)if(_len[i]!=0)
		{
			for(int pos=_len[i]-1;pos>=0;pos--)list.add(_key_table[i][pos]);
		}
		return list;
	}
	public LongList cloneValues()
	{
		final LongArrayList list=new LongArrayList(size);
		if(size==0)return list;
		for(int i=_value_table.length-1;i>=0;i--)if(_len[i]!=0)
		{
			for(int pos=_len[i]-1;pos>=0;pos--)list.add(_value_table[i][pos]);
		}
		return list;
	}
	public ShortLongIterator iterator()
	{
		return new InternalIterator();
	}
	public String toString()
	{
		final StringBuilder sb=new StringBuilder();
		foreach(
		new ShortLongWalker()
		{
			public boolean walk(final short key,final long value)
			{
				// Each entry adds a "key : value" line in foreach order; an empty map yields an
				// empty string.
				sb.append(key+" : "+value+"\n");
				return true;
			}
		}
		);
		return sb.toString();
	}
	/**
	 * Walks in the same order as foreach; hashIndex starts one past the last bucket and pos at -1,
	 * so the first next moves to the highest non-empty bucket.
	 */
	protected class InternalIterator
	implements ShortLongIterator
	{
		/**
		 * Copy taken at creation; any change made other than through this iterator's remove makes
		 * next and remove throw.
		 */
		protected int modCount=ShortLongHashMap.this.modCount;
		protected boolean _found;
		protected int hashIndex=_key_table.length;
		protected int pos=-1;
		public boolean next()
		{
			_found=false;
			if(ShortLongHashMap.this.modCount!=modCount)throw new ConcurrentModificationException();
			// Steps down within the current bucket while entries remain below pos.
			if(pos>0)
			{
				pos--;
				_found=true;
				return true;
			}
			// Otherwise moves to the next lower bucket with a nonzero _len and starts at its last
			// entry.
			hashIndex--;
			while(hashIndex>=0)if(_len[hashIndex]==0)hashIndex--;
			else
			{
				if((pos=(_len[hashIndex]-1))!=-1)
				{
					_found=true;
					return true;
				}
				else hashIndex--;
			}
			return false;
		}
		public void remove()
		{
			if(!_found)throw new IllegalStateException();
			if(ShortLongHashMap.this.modCount!=modCount)throw new ConcurrentModificationException();
			assert hashIndex>=0;
			_found=false;
			// Moves the bucket's last entry into pos; that entry sat above pos and was already
			// visited, so the backward walk neither repeats nor skips an entry.
			final int i=--_len[hashIndex];
			if(i!=pos)
			{
				_value_table[hashIndex][pos]=_value_table[hashIndex][i];
				_key_table[hashIndex][pos]=_key_table[hashIndex][i];
			}
			size--;
			// Adopts the incremented count so that this iterator stays usable while other
			// iterators detect the change.
			modCount=++ShortLongHashMap.this.modCount;
		}
		public short key()
		{
			// Valid only after next returned true and before remove is called.
			if(!_found)throw new IllegalStateException();
			return _key_table[hashIndex][pos];
		}
		public long value()
		{
			if(!_found)throw new IllegalStateException();
			return _value_table[hashIndex][pos];
		}
	}
}
