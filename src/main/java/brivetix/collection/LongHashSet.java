/*
 * Stores a set of primitive long values in a power-of-two table of buckets. Each bucket is its own
 * growable long array, and _len holds how many of its leading entries are live. A value's bucket
 * comes from mixing its low 32 bits in hash and masking the result with indexFor, and add,
 * contains and remove then scan only that bucket. add doubles the table through resize once size +
 * 1 reaches threshold. Every structural change bumps modCount, which InternalIterator checks to
 * detect changes made around it. foreach, toArray, the bulk methods and the iterator all walk
 * slots from the top down, and each bucket from its last live entry down.
 */
package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * Optimized long hash set, it doesn't support null values
 */
public class LongHashSet implements LongSet {

    /**
     * Table length used by the no-argument constructor; with the default load factor it gives a
     * threshold of (int) (16 * 0.75) = 12.
     */
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    /**
     * Largest table length, 2^30. Larger requested capacities are clamped to it, and resize stops
     * doubling once the table reaches it.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;

    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    // re-sizing whenever current size exceed this number
    protected int threshold;

    /**
     * Fraction of the table length that size may approach before add doubles the table; it is
     * fixed at construction.
     */
    protected final float loadFactor;

    /**
     * Count of live values across all buckets, equal to the sum of the _len entries.
     */
    protected int size = 0;
    /**
     * Bumped by add, remove, clear, resize and a changing retainAll. Iterators compare it with
     * their own copy, and addAll and removeAll compare it before and after to report a change.
     */
    protected volatile int modCount = 0;

    /**
     * InternalIterator reads the outer count through this method because its own modCount field
     * shadows the outer one.
     */
    public final int getModCount() {
        return modCount;
    }


    // each slot holds its own array of values
    // _len[] contains elements count
    protected int[] _len; // len holds number of objects per row
    /**
     * A slot stays null until its first insert. A non-null bucket may still hold zero live values
     * after remove or clear, or when a spare array was parked there, so the live contents of slot
     * s are always its first _len[s] entries.
     */
    protected long[][] _value_table;


    /**
     * Rejects a negative capacity and a non-positive or NaN load factor, clamps the capacity to
     * MAXIMUM_CAPACITY, and rounds it up to a power of two so indexFor can mask instead of
     * dividing.
     */
    public LongHashSet(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " +
                    initialCapacity);
        }
        if (initialCapacity > MAXIMUM_CAPACITY) {
            initialCapacity = MAXIMUM_CAPACITY;
        }
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " +
                    loadFactor);
        }

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        // For example, 100 rounds up to 128, giving a threshold of 96 at load factor 0.75. A
        // capacity of 0 stays at 1, and its threshold of 0 makes the first add double the table.
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }

        this.loadFactor = loadFactor;
        this.threshold = (int) (capacity * loadFactor);


        _len = new int[capacity];
        _value_table = new long[capacity][];
    }


    public LongHashSet(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Builds the same 16-slot table that LongHashSet(16) would, setting the fields directly.
     */
    public LongHashSet() {
        loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);

        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _value_table = new long[DEFAULT_INITIAL_CAPACITY][];
    }

    /**
     * Sizes the table so the copied values stay below threshold: 100 values give (int) (100 /
     * 0.75) + 1 = 134, which rounds up to 256 slots with a threshold of 192. An empty source gets
     * the default 16 slots.
     */
    public LongHashSet(final LongSet set) {
        // lets optimize to avoid unnecessary resize operation:
        this(Math.max((int) (set.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
        // size is set up front because the walker writes straight into buckets and skips add. No
        // bucket is searched before inserting, so the source must hold each value only once for
        // size to be right.
        size = set.size();

        final int capacity = _value_table.length;

        set.foreach(new LongWalker() {
            @Override
            public boolean walk(long value) {
                // capacity is read once before the walk; that is enough because the walker never
                // calls resize, so the table length cannot change here.
                final int index = indexFor(hash(value), capacity);

                if (_value_table[index] == null) {
                    insertInitial(index, value);
                } else {
                    insert(index, value);
                }

                return true;
            }
        });
    }


    /**
     * The (int) cast keeps only the low 32 bits, so values that differ only in the upper half
     * share a hash and are told apart by the bucket scan. The shifts, adds and xors then fold high
     * bits of the int into the low bits that indexFor keeps.
     */
    private static int hash(long value) {
        int h = (int) value;
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        return h ^ (h >>> 16);
    }

    /**
     * Starts a bucket with a fresh four-entry array holding only this value. Callers use it only
     * when the slot is null, since it replaces whatever array is there.
     */
    private final void insertInitial(int index, long value) {
        // create element 0
        _value_table[index] = new long[4];

        _value_table[index][0] = value;
        _len[index] = 1;
    }

    /**
     * Appends the value after the bucket's live entries. The caller must already have ruled out a
     * duplicate and made sure the slot is non-null.
     */
    private final void insert(int index, long value) {
        // has elements
        int len = _len[index];

        // len can be 0 here when the bucket was emptied or holds a parked spare; the value then
        // goes to entry 0.
        if (len != _value_table[index].length) {
            _value_table[index][len] = value;
        } else {
            // arrays are full
            int newlen = len << 1;

            // The array is full, so it is doubled: a full four-entry bucket moves to an
            // eight-entry copy, and the new value lands at index 4.
            long[] values = _value_table[index];
            long[] newvalues = new long[newlen];

            System.arraycopy(values, 0, newvalues, 0, len);

            newvalues[len] = value;

            _value_table[index] = newvalues;

            // try to share this one
            final int shared = index >>> 1;

            if (_value_table[shared] == null) {
                _value_table[shared] = values;
            }
        }

        _len[index]++;
    }

    /**
     * Rebuilds every bucket into a fresh table of newCapacity slots by rehashing each live value.
     * At MAXIMUM_CAPACITY it instead lifts threshold to Integer.MAX_VALUE, so add stops asking for
     * growth and keeps filling the existing buckets.
     */
    private final void resize(int newCapacity) {
        int oldCapacity = _value_table.length;

        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        int[] oldlen = _len;
        _len = new int[newCapacity];

        long[][] oldvalues = _value_table;
        _value_table = new long[newCapacity][];


        // iterate old table & insert to new mappings
        for (int i = oldCapacity - 1; i >= 0; --i) {
            // Slots with no live values are skipped, so their arrays are neither copied nor
            // parked.
            if (oldlen[i] == 0) {
                // empty
                continue;
            }

            for (int j = oldlen[i] - 1; j >= 0; --j) {
                final long value = oldvalues[i][j];

                // Doubling adds one mask bit, so a value from old slot i lands in new slot i or i
                // + oldCapacity. For example, going from 16 to 32 slots, a hash ending in binary
                // 10011 moves from slot 3 to slot 19.
                final int idx = indexFor(hash(value), newCapacity);

                if (_value_table[idx] == null) {
                    insertInitial(idx, value);
                } else {
                    insert(idx, value);
                }

            }

            // try to share this one
            final int idx = i >>> 1;

            // The drained old array is parked in new slot i / 2 if that slot is still null. Since
            // i runs downward, values from a lower old slot may later land in that slot, and
            // insert then writes over the parked entries starting at entry 0.
            if (_value_table[idx] == null) {
                _value_table[idx] = oldvalues[i];
            }
        }


        // The threshold follows the new length: 32 slots at 0.75 give 24.
        threshold = (int) (newCapacity * loadFactor);
        ++modCount;
    }

    /**
     * Masking needs a power-of-two capacity; it also maps negative hashes into range, so a hash of
     * -1 with 16 slots gives slot 15.
     */
    private final static int indexFor(int hash, int capacity) {
        // Using power-of-two length adjustment.
        return hash & (capacity - 1);
    }


    @Override
    public int size() {
        return size;
    }


    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean contains(long value) {
        // Only the bucket the hash selects is scanned, from its last live entry down.
        final int index = indexFor(hash(value), _value_table.length);

        if (_len[index] == 0) {
            return false;
        }

        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_value_table[index][i] == value) {
                return true;
            }
        }

        return false;
    }


    @Override
    public long[] toArray() {
        // Buckets are copied from the top slot down, so the order follows the table layout rather
        // than insertion order and can change after a resize. pos ends equal to size.
        long[] a = new long[size];

        int pos = 0;

        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            System.arraycopy(_value_table[i], 0, a, pos, _len[i]);
            pos += _len[i];
        }

        return a;
    }


    @Override
    public boolean add(long value) {
        // A null slot proves the value is absent, so that path inserts without scanning.
        // Duplicates are checked only when the slot already has an array.
        int hash = hash(value);

        int index = indexFor(hash, _value_table.length);

        if (_value_table[index] == null) {
            // Growth is checked before a new value goes in. With 16 slots and a threshold of 12,
            // adding the value that would make size 12 first doubles the table to 32.
            if (size + 1 >= threshold) {
                // rehash
                resize(_value_table.length << 1);

                // The index must be recomputed against the doubled table. The new slot may already
                // hold an array, live or parked, so insert appends to it rather than insertInitial
                // replacing it.
                index = indexFor(hash, _value_table.length);

                if (_value_table[index] != null) {
                    insert(index, value);
                    ++modCount;
                    ++size;

                    return true;
                }
            }

            // insert first element
            insertInitial(index, value);

            ++size;

            ++modCount;
            return true;
        }


        // iterate all elements
        for (int i = _len[index] - 1; i >= 0; --i) {
            // check for pre-existing
            if (_value_table[index][i] == value) {
                // The value is already present, so nothing changes and modCount stays the same;
                // this is how addAll sees no change.
                return false;
            }
        }

        // we are sure that we are not re-inserting an existing item

        // needs re-hash ?
        if (size + 1 >= threshold) {
            // The value is known to be absent, so after the resize it is placed without scanning
            // the new bucket.
            resize(_value_table.length << 1);

            index = indexFor(hash, _value_table.length);

            if (_value_table[index] == null) {
                insertInitial(index, value);
                ++modCount;
                ++size;

                return true;
            }
        }


        // insert new element
        insert(index, value);

        ++size;
        ++modCount;

        return true;
    }


    @Override
    public boolean remove(long value) {
        // Removal copies the bucket's last live value into the found position and shrinks _len, so
        // bucket order is not kept: removing a from [a, b, c] leaves [c, b]. The array stays
        // allocated, and the slot stays non-null.
        int index = indexFor(hash(value), _value_table.length);

        if (_len[index] == 0) {
            return false;
        }

        // find value
        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_value_table[index][i] == value) {
                // replace this one with last item
                _value_table[index][i] = _value_table[index][--_len[index]];

                --size;
                ++modCount;

                return true;
            }
        }


        return false;
    }

    @Override
    public boolean containsAll(LongCollection pCollection) {
        // The result depends on foreach returning false once the walker returns false, as this
        // class's own foreach does. It is therefore false when some value is missing, and true for
        // an empty collection.
        return pCollection.foreach(new LongWalker() {
            @Override
            public boolean walk(final long value) {
                return contains(value);
            }
        });
    }

    @Override
    public boolean containsAll(long[] values) {
        for (long v : values) {
            if (!contains(v)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean addAll(LongCollection pCollection) {
        // Comparing modCount before and after counts only adds that actually inserted a value;
        // resize also bumps modCount, but only alongside an insert.
        final int mc = modCount;

        pCollection.foreach(new LongWalker() {
            @Override
            public boolean walk(final long value) {
                add(value);
                return true;
            }
        });

        return mc != modCount;
    }

    @Override
    public boolean addAll(long[] values) {
        final int mc = modCount;

        for (long v : values) {
            add(v);
        }

        return mc != modCount;
    }


    @Override
    public boolean retainAll(LongCollection pCollection) {
        // Drops each live value the collection lacks by copying the bucket's last live value into
        // the hole. Because j runs downward, the value moved in came from above j and was already
        // checked, so no value is skipped. modCount is bumped once at the end, not once per
        // removal.
        boolean changed = false;

        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                if (!pCollection.contains(_value_table[i][j])) {
                    changed = true;

                    // replace 'current' element from table with the last element
                    _value_table[i][j] = _value_table[i][--_len[i]];
                    --size;
                }
            }
        }

        if (changed) {
            ++modCount;
            return true;
        }

        return false;
    }

    @Override
    public boolean retainAll(long[] values) {
        boolean changed = false;
        // Sorting a clone leaves the caller's array untouched, and the sort is paid once so each
        // membership test can be a binary search.
        values = values.clone();
        Arrays.sort(values);

        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                // values was sorted ascending above, as Arrays.binarySearch requires.
                if (Arrays.binarySearch(values, _value_table[i][j]) < 0) {
                    changed = true;

                    // replace 'current' element from table with the last element
                    _value_table[i][j] = _value_table[i][--_len[i]];
                    --size;
                }
            }
        }

        if (changed) {
            ++modCount;
            return true;
        }

        return false;
    }

    @Override
    public boolean removeAll(LongCollection pCollection) {
        final int mc = modCount;

        pCollection.foreach(new LongWalker() {
            @Override
            public boolean walk(final long value) {
                remove(value);
                return true;
            }
        });

        return mc != modCount;
    }

    @Override
    public boolean removeAll(long[] values) {
        // As in addAll, any remove that found its value bumps modCount, so the comparison reports
        // whether anything was removed.
        final int mc = modCount;

        for (long v : values) {
            remove(v);
        }

        return mc != modCount;
    }

    @Override
    public void clear() {
        // mark all map as empty
        for (int i = _len.length - 1; i >= 0; --i) {
            // Only the counts are reset. Bucket arrays stay allocated with stale entries, so later
            // adds find non-null slots and append from entry 0 through insert.
            _len[i] = 0;
        }

        size = 0;
        ++modCount;
    }

    @Override
    public boolean foreach(LongWalker walker) {
        // Returns false as soon as the walker does, and true after every value has been visited.
        // Unlike the iterator, it performs no modCount check.
        if (size == 0) {
            return true;
        }


        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] == 0) {
                // empty
                continue;
            }

            for (int j = _len[i] - 1; j >= 0; --j) {
                if (walker.walk(_value_table[i][j])) {
                    continue;
                } else {
                    return false;
                }
            }
        }

        return true;
    }


    @Override
    public LongIterator iterator() {
        return new InternalIterator();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        foreach(new LongWalker() {
            @Override
            public boolean walk(long value) {
                // Each value is followed by one space, so a non-empty result ends with a space and
                // an empty set gives an empty string.
                sb.append(value + " ");
                return true;
            }
        });

        return sb.toString();
    }

    /**
     * Visits values in the same order as foreach, holding the current bucket in hashIndex and the
     * current entry in pos. It starts one slot past the end with pos -1, so the first next() moves
     * to the topmost non-empty bucket.
     */
    protected class InternalIterator implements LongIterator {

        protected int modCount = getModCount();

        /**
         * True only between a successful next() and the following remove() or next(); otherwise
         * value() and remove() throw IllegalStateException.
         */
        protected boolean _found;

        protected int hashIndex = _value_table.length;
        protected int pos = -1;

        @Override
        public boolean next() {
            _found = false;

            if (getModCount() != modCount) {
                throw new ConcurrentModificationException();
            }

            // pos > 0 means entries below the current one remain in this bucket. At pos 0 the
            // bucket is finished, and the search moves to lower slots.
            if (pos > 0) {
                // next item is in the same table slot
                --pos;
                _found = true;
                return true;
            }

            --hashIndex;

            // move to the previous slot that contains data
            while (hashIndex >= 0) {
                if (_len[hashIndex] != 0 &&
                        (pos = _len[hashIndex] - 1) != -1) {

                    _found = true;
                    return true;
                }

                --hashIndex;
            }

            // we reached end of iterator
            return false;
        }

        @Override
        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }

            assert hashIndex >= 0;

            if (getModCount() != modCount) {
                throw new ConcurrentModificationException();
            }

            // Clearing the flag allows one remove per next(). Afterwards both this iterator's copy
            // and the set's modCount take the same new value, so this iterator stays valid while
            // any others fail on their next check.
            _found = false;

            // replace 'current' element from table with the last element of the bucket
            final int last = --_len[hashIndex];
            // The bucket's last live value, already visited, moves into pos. pos stays, so the
            // following next() goes on below it.
            if (last != pos) {
                // we had more than one elements in this bucket
                _value_table[hashIndex][pos] = _value_table[hashIndex][last];
            }

            // update set size
            --size;

            // update modCount for iterator and collection
            modCount = ++LongHashSet.this.modCount;
        }

        @Override
        public long value() {
            if (!_found) {
                throw new IllegalStateException();
            }

            assert hashIndex >= 0;

            return _value_table[hashIndex][pos];
        }
    }
}
