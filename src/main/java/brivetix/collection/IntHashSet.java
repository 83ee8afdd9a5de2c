package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * A set of primitive ints kept in a power-of-two table of array buckets; _len[i], not the presence
 * of an array, tells how many values slot i holds.
 */
public class IntHashSet implements IntSet {

	// ~ Static fields/initializers
	// ---------------------------------------------

	/** The default initial capacity - MUST be a power of two. */
	static final int DEFAULT_INITIAL_CAPACITY = 16;
	/** The maximum capacity, used if a higher value is implicitly specified by either of the constructors with arguments. MUST be a power of two <= 2<sup>30</sup>. */
	static final int MAXIMUM_CAPACITY = 1 << 30;
	/** The load factor used when none specified in constructor. */
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	// ~ Instance fields
	// ------------------------------------------------------------

	/** The hashtable containing the set. The length of the array is always a power of Two */
	protected int[][] _value_table;
	/** _len[i] is the current number of values held in the bucket at index i. */
	protected int[] _len;
	/** The set size. */
	protected int size = 0;
	/** The modification count, used to detect changes by bulk operations and concurrent modification in iterators. */
	protected volatile int modCount = 0;

	/** The value at which the set must be resized. */
	protected int threshold;

	/** The load factor for the _value_table. */
	protected final float loadFactor;

	// ~ Constructors
	// -----------------------------------------------------------

	public final int getModCount() {
		// Bumped by every add, remove, clear, resize and removing retainAll; comparing two
		// snapshots tells whether the set changed in between.
		return modCount;
	}

	/**
	 * Constructs an empty set with the specified initial capacity and load factor.
	 * 
	 * @param initialCapacity the initial capacity
	 * @param loadFactor the load factor
	 * @throws IllegalArgumentException if the initial capacity is negative or the load factor is nonpositive
	 */
	public IntHashSet(int initialCapacity, float loadFactor) {
		// A negative capacity or a non-positive or NaN load factor is rejected; a capacity above
		// 2^30 is cut down to 2^30.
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
		// Rounds up so indexFor can mask; e.g. 20 becomes 32 (threshold 24 at 0.75), and 0 becomes
		// 1.
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}
		
		this.loadFactor = loadFactor;
		this.threshold = (int)(capacity * loadFactor);
		this._len = new int[capacity];
		this._value_table = new int[capacity][];
	}

	/**
	 * Constructs an empty set with the specified initial capacity and the default load factor, which is <tt>0.75</tt>.
	 * 
	 * @param initialCapacity the initial capacity.
	 * @throws IllegalArgumentException if the initial capacity is negative.
	 */
	public IntHashSet(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs an empty set with the default initial capacity (16) and the default load factor (0.75).
	 */
	public IntHashSet() {
		// set default values directly to final fields
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		// 16 * 0.75 = 12, so the table doubles to 32 when an add would bring size to 12.
		this.threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);

		this._len = new int[DEFAULT_INITIAL_CAPACITY];
		this._value_table = new int[DEFAULT_INITIAL_CAPACITY][];
	}

	/**
	 * Constructs a new set containing the elements in the specified collection. The <tt>HashSet</tt> is created with default loading factor (0.75) and an initial capacity sufficient to contain the elements
	 * in the specified collection.
	 * 
	 * @param col the collection whose elements are to be placed into this set.
	 * @throws NullPointerException if the specified collection is null
	 */
	public IntHashSet(IntSet col) {
		// Call the two-argument constructor to set up the set
		this(Math.max((int)(col.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);

		// The walker below inserts without counting, so size is taken once here; this assumes col
		// yields no duplicate values.
		this.size = col.size();

		final int capacity = _value_table.length;
		col.foreach(new IntWalker() {
			@Override
			public boolean walk(int v) {
				// The capacity was sized so that col.size() stays below threshold, so no resize is
				// needed while filling; e.g. 100 values give 134, rounded to 256, threshold 192.
				int index = indexFor(hash(v), capacity);
				// insertInitial only on an empty slot; a non-null slot goes through insert so its
				// entries are kept.
				if (_value_table[index] == null) {
					insertInitial(index, v);
				} else {
					insert(index, v);
				}
				return true;
			}
		});
	}

	// ~ Methods
	// ----------------------------------------------------------------

	/**
	 * Mixes the bits of the given value into a hash code.
	 * 
	 * @param key the value to hash
	 * @return the hash code
	 */
	private static int hash(int key) {
		// Spreads high bits into the low ones, because indexFor keeps only the low bits.
		int h = key;
		h += (h << 15) ^ 0xffffcd7d;
		h ^= (h >>> 10);
		h += (h << 3);
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}

	private final void insertInitial(int index, int v) {
		// Every new bucket starts with room for 4 values.
		this._value_table[index] = new int[4];
		this._value_table[index][0] = v;
		this._len[index] = 1;
	}

	/**
	 * Function used internally for inserting a value into the set without resizing
	 */
	private final void insert(int index, int v) {
		int l = this._len[index];
		// Full bucket: grow it to twice its length, e.g. 4 to 8, copying the l old values first.
		if (l == this._value_table[index].length) {
			final int ll = l << 1;

			// ->firstly, set up the _value_table
			final int[] ovt = this._value_table[index];
			int[] nvt = new int[ll];
			System.arraycopy(ovt, 0, nvt, 0, l);
			nvt[l] = v;
			this._value_table[index] = nvt;

			this._len[index]++;

			// -> hand the old bucket array to the slot at half the index, if that slot has none yet
			index = index >>> 1;
			// The old array is only parked in the other slot, with that slot's _len unchanged;
			// this is why lookups test _len rather than null.
			if (this._value_table[index] == null) {
				this._value_table[index] = ovt;
			}
		} else {
			// -> just do a simple insert
			this._value_table[index][l] = v;
			this._len[index]++;
		}
	}

	/**
	 * Function used internally for resizing the set only
	 */
	private final void resize(int newCapacity) {
		// At 2^30 slots the table no longer grows; threshold becomes Integer.MAX_VALUE so add
		// stops asking, and modCount is left unchanged.
		if (_value_table.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		int[] oldLen = _len;
		_len = new int[newCapacity];

		int[][] oldTable = _value_table;
		_value_table = new int[newCapacity][];

		// The new table is a separate array, so reading oldTable[i] is never disturbed by the
		// inserts below.
		for (int i = oldTable.length - 1; i >= 0; i--) {
			// try to fit the current set into the new array of linear buckets
			if (oldLen[i] != 0) {
				// Only oldTable[i] is handed on further down, after all its values were copied
				// here, so no unread old bucket is ever reused.
				for (int j = oldLen[i] - 1; j >= 0; j--) {
					int v = oldTable[i][j];
					int index = indexFor(hash(v), newCapacity);
					if (_value_table[index] == null) {
						insertInitial(index, v);
					} else {
						insert(index, v);
					}
				}

				// reuse the old bucket array, see {@link #insert(int, int)}
				int half = i >>> 1;
				if (_value_table[half] == null) {
					_value_table[half] = oldTable[i];
				}
			}
		}

		// Truncated like in the constructor, e.g. 32 * 0.75 = 24.
		this.threshold = (int)(newCapacity * loadFactor);
		this.modCount++;
	}

	/**
	 * Returns index for hash code h. So its in the range of [0 .. length - 1]
	 */
	private static final int indexFor(int h, int length) {
		// length must be a power of two; e.g. h = 37, length 16 gives 5.
		return h & (length - 1);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return this.size == 0;
	}

	public boolean contains(int v) {
		int index = indexFor(hash(v), this._value_table.length);

		// A slot may hold an array with no values (parked or cleared), so the count, not null,
		// decides.
		if (this._len[index] == 0) {
			return false;
		}

		for (int j = this._len[index] - 1; j >= 0; j--) {
			if (this._value_table[index][j] == v) {
				return true;
			}
		}

		return false;
	}

	public int[] toArray() {
		// The copy relies on size equalling the sum of all _len entries; values come out in
		// descending slot order.
		int[] entries = new int[this.size];
		int pos = 0;
		for (int i = this._value_table.length - 1; i >= 0; i--) {
			if (this._len[i] != 0) {
				System.arraycopy(this._value_table[i], 0, entries, pos, this._len[i]);
				pos += this._len[i];
			}
		}
		return entries;
	}

	public boolean add(int v) {
		int index = indexFor(hash(v), this._value_table.length);

		// A null slot cannot contain v, so no duplicate search is needed on this path.
		if (this._value_table[index] == null) {
			// The check uses size + 1, so the resize happens on the add that would reach the
			// threshold.
			if (this.size + 1 >= this.threshold) {
				// -> firstly, resize
				this.resize(this._value_table.length << 1);

				// -> index is changed, so ..
				index = indexFor(hash(v), this._value_table.length);

				// -> the new slot may already hold a bucket array after resize
				if (this._value_table[index] != null) {
					// After resize this slot may already hold an array; insertInitial here would
					// replace it and lose its values.
					insert(index, v);
					this.modCount++;
					this.size++;
					return true;
				}
			}

			// -> just insert element
			insertInitial(index, v);
			this.size++;
			this.modCount++;
			return true;
		}

		// Buckets are unsorted, so the whole bucket is searched before v may be added.
		for (int j = this._len[index] - 1; j >= 0; j--) {
			if (this._value_table[index][j] == v) {
				return false;
			}
		}

		// Resizing after the duplicate search means a value already present never triggers growth.
		if (this.size + 1 >= this.threshold) {
			// -> firstly, resize
			this.resize(this._value_table.length << 1);

			// -> index is changed, so ..
			index = indexFor(hash(v), this._value_table.length);

			// -> the new slot may have no bucket array after resize
			if (this._value_table[index] == null) {
				// insert needs an existing array, so a slot left null by the resize has to be
				// created here.
				insertInitial(index, v);
				this.modCount++;
				this.size++;
				return true;
			}
		}

		// -> just insert element
		insert(index, v);
		this.size++;
		this.modCount++;
		return true;
	}

	public boolean remove(int v) {
		int index = indexFor(hash(v), this._value_table.length);

		if (this._len[index] == 0) {
			return false;
		}

		// -> we just need to search the bucket
		for (int j = this._len[index] - 1; j >= 0; j--) {
			if (this._value_table[index][j] == v) {
				// -> copy the last entry to "j" and shorten the bucket
				this._value_table[index][j] = this._value_table[index][--this._len[index]];

				this.size--;
				this.modCount++;
				return true;
			}
		}

		return false;
	}

	/**
	 * Gives false at the first value of col that is not in this set.
	 */
	public boolean containsAll(IntCollection col) {
		return col.foreach(new IntWalker() {
			@Override
			public boolean walk(int v) {
				return contains(v);
			}
		});
	}

	public boolean containsAll(int[] arr) {
		for (int v : arr) {
			if (!contains(v)) {
				return false;
			}
		}
		return true;
	}

	public boolean addAll(IntCollection col) {
		// Shadows the field; modCount only moves when some add really inserts, so the result is
		// true only if the set changed.
		final int modCount = this.modCount;
		col.foreach(new IntWalker() {
			@Override
			public boolean walk(int v) {
				add(v);
				return true;
			}
		});
		return modCount != this.modCount;
	}

	public boolean addAll(int[] arr) {
		final int modCount = this.modCount;
		for (int v : arr) {
			add(v);
		}
		return modCount != this.modCount;
	}

	public boolean retainAll(IntCollection col) {
		boolean modified = false;
		for (int i = this._value_table.length - 1; i >= 0; i--) {
			if (this._len[i] != 0) {
				// Walking downward means the entry swapped into j from the end was already tested.
				for (int j = this._len[i] - 1; j >= 0; j--) {
					if (!col.contains(this._value_table[i][j])) {
						modified = true;

						// -> copy the last entry to "j" and shorten the bucket
						this._value_table[i][j] = this._value_table[i][--this._len[i]];

						this.size--;
					}
				}
			}
		}

		if (modified) {
			this.modCount++;
			return true;
		}
		return false;
	}

	/**
	 * Membership is decided by Arrays.binarySearch on a sorted copy of arr.
	 */
	public boolean retainAll(int[] arr) {
		boolean modified = false;
		arr = arr.clone();
		Arrays.sort(arr);
		for (int i = this._value_table.length - 1; i >= 0; i--) {
			if (this._len[i] != 0) {
				for (int j = this._len[i] - 1; j >= 0; j--) {
					if (Arrays.binarySearch(arr, this._value_table[i][j]) < 0) {
						modified = true;

						// -> copy the last entry to "j" and shorten the bucket
						this._value_table[i][j] = this._value_table[i][--this._len[i]];

						this.size--;
					}
				}
			}
		}

		if (modified) {
			this.modCount++;
			return true;
		}
		return false;
	}

	public boolean removeAll(IntCollection col) {
		final int modCount = this.modCount;
		col.foreach(new IntWalker() {
			@Override
			public boolean walk(int v) {
				remove(v);
				return true;
			}
		});
		return modCount != this.modCount;
	}

	public boolean removeAll(int[] arr) {
		final int modCount = this.modCount;
		for (int v : arr) {
			remove(v);
		}
		return modCount != this.modCount;
	}

	public void clear() {
		// bucket arrays are kept; only their lengths are reset
		for (int i = this._len.length - 1; i >= 0; i--) {
			this._len[i] = 0;
		}

		this.size = 0;
		this.modCount++;
	}

	public boolean foreach(IntWalker w) {
		// An empty set returns true without scanning the whole table.
		if (this.size == 0) {
			// avoid the linear buckets to be searched through
			return true;
		}

		for (int i = this._value_table.length - 1; i >= 0; i--) {
			if (this._len[i] != 0) {
				// -> walk through the current bucket
				for (int j = this._len[i] - 1; j >= 0; j--) {
					// Returns false as soon as the walker asks to stop; later values are not
					// visited.
					if (!w.walk(this._value_table[i][j])) {
						return false;
					}
				}
			}
		}

		return true;
	}

	public IntIterator iterator() {
		return new InternalIterator();
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		foreach(new IntWalker() {
			public boolean walk(int v) {
				// Each value is followed by a space, including the last.
				sb.append(v + " ");
				return true;
			}
		});
		return sb.toString();
	}

	// ~ Inner Classes
	// --------------------------------------------------------------

	protected class InternalIterator implements IntIterator {

		/** The iterator current modification count field, used for to get exception on concurrent set changes */
		protected int modCount = IntHashSet.this.modCount;
		/** The iterator remove-state field, set on "false", on each "next()" call */
		protected boolean _found;
		/** The iterator hash index field. */
		protected int hashIndex = IntHashSet.this._value_table.length;
		/** The iterator bucket current index field. */
		protected int pos;

		/**
		 * pos = -1 together with hashIndex = table length makes the first next() start at the last
		 * slot.
		 */
		protected InternalIterator() {
			this.pos = -1;
		}

		/**
		 * Visits slots from the highest index down, and each bucket from its last entry to its
		 * first.
		 */
		public boolean next() {
			this._found = false;

			if (IntHashSet.this.modCount != this.modCount) {
				throw new ConcurrentModificationException();
			}

			// pos 0 means the current bucket is done; only pos > 0 can step within it.
			if (this.pos > 0) {
				this.pos--;
				this._found = true;
				return true;
			}

			this.hashIndex--;
			for (; this.hashIndex >= 0; this.hashIndex--) {
				if (IntHashSet.this._len[this.hashIndex] != 0) {
					this.pos = IntHashSet.this._len[this.hashIndex] - 1;
					if (this.pos != -1) {
						this._found = true;
						return true;
					}
				}
			}

			return false;
		}

		public void remove() {
			if (!this._found) {
				throw new IllegalStateException();
			}
			assert this.hashIndex >= 0;

			if (IntHashSet.this.modCount != this.modCount) {
				throw new ConcurrentModificationException();
			}

			this._found = false;

			// -> copy the last (already visited) entry to "pos" and shorten the bucket
			int last = --IntHashSet.this._len[this.hashIndex];
			// Entries above pos were already visited, so moving the last one into pos neither
			// repeats nor skips a value.
			if (last != this.pos) {
				IntHashSet.this._value_table[this.hashIndex][this.pos] = IntHashSet.this._value_table[this.hashIndex][last];
			}

			IntHashSet.this.size--;
			// Resyncs this iterator so it can go on, while other iterators over the set now fail.
			this.modCount = ++IntHashSet.this.modCount;
		}

		/**
		 * Valid only after next() returned true and before remove().
		 */
		public int value() {
			if (!this._found) {
				throw new IllegalStateException();
			}
			assert this.hashIndex >= 0;

			return IntHashSet.this._value_table[this.hashIndex][this.pos];
		}

	}
}
