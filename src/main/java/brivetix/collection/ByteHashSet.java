package brivetix.collection;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * Hash set of bytes. Each bucket is a growable byte array, and only its first _len[i] slots are
 * live, so a non-null array can still be an empty bucket. Only 256 byte values exist and
 * duplicates are rejected, so size never exceeds 256.
 */
public class ByteHashSet implements ByteSet {
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    protected int size = 0;
    protected int threshold;
    protected final float loadFactor;
    protected volatile int modCount = 0;
    public final int getModCount() { return modCount; }

    public ByteHashSet(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        // Clamping stops the doubling loop from running past 1 << 30. Past that point the shift
        // turns negative, then zero, and the loop never ends.
        if (initialCapacity > MAXIMUM_CAPACITY) initialCapacity = MAXIMUM_CAPACITY;
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) throw new IllegalArgumentException("Illegal load factor: " + loadFactor);

        // get the closest power of two not below initial capacity
        int capacity = 1;
        // indexFor masks with length - 1, so capacity must be a power of two. For example, 10
        // gives 16 buckets with threshold 12, and 0 gives 1 bucket with threshold 0, so the first
        // add resizes.
        for (; capacity < initialCapacity; capacity <<= 1) ;

        this.loadFactor = loadFactor;
        this.threshold = (int) (capacity * loadFactor);
        this._len = new int[capacity];
        this._value_table = new byte[capacity][];
    }

    public ByteHashSet(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public ByteHashSet() {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        this.threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        this._len = new int[DEFAULT_INITIAL_CAPACITY];
        this._value_table = new byte[DEFAULT_INITIAL_CAPACITY][];
    }

    public ByteHashSet(ByteSet set) {
        // Sized so the copy never resizes: 12 elements give 12 / 0.75 + 1 = 17, which rounds up to
        // 32 buckets with threshold 24.
        this(Math.max((int) (set.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);

        // size is set once here because the walker calls insert directly and skips add's counting
        // and duplicate check. This relies on the source holding no duplicates.
        size = set.size();

        // insert elements into the
        // already sized hash table

        final int capacity = _value_table.length;
        set.foreach(new ByteWalker() {
            public boolean walk(byte value) {
                // compute hash(value)
                int hash = hash(value);

                // compute index(hash)
                int i = indexFor(hash, capacity);

                // insert value in hash i-th bucket
                if (_value_table[i] == null)
                    insertInitial(i, value);
                else
                    insert(i, value);

                return true;
            }
        });
    }

    // mix the bits of the key to spread values over the buckets
    private static int hash(byte k) {
        // Widening sign-extends the byte, so negative values start with the upper bits set. The
        // result may be negative, and indexFor masks that away.
        int h = k;
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        h ^= (h >>> 16);
        return h;
    }

    /**
     * Starts a bucket with room for four values. Call it only when the slot is null, or the
     * existing array and its elements are lost.
     */
    private final void insertInitial(int index, byte value) {
        _value_table[index] = new byte[4];
        _value_table[index][0] = value;
        _len[index] = 1;
    }

    private final void insert(int index, byte value) {

        // length of arrays in table[index]
        int t_len = _len[index];
        // check for overflow and copy smaller array to an actual one
        if (t_len == _value_table[index].length) {
            // A full bucket doubles its array: 4, 8, 16.
            int ntl = t_len << 1;
            byte[] old_value = _value_table[index];
            byte[] new_value = new byte[ntl];
            System.arraycopy(old_value, 0, new_value, 0, t_len);
            // now, append new element
            new_value[t_len] = value;
            // swp to the new one
            _value_table[index] = new_value;
            // new len(t_len[index])
            ++_len[index];
            // merge([index/2], [index])
            int dad = index >>> 1;
            // A null slot always has _len 0. So the replaced array can serve as spare storage for
            // the parent slot index / 2, and its stale contents stay outside the live prefix.
            if (_value_table[dad] == null) {
                // reuse the old array for the parent bucket
                _value_table[dad] = old_value;
            }

        } else {
			/*
             * if there is no overflow just append
			 * the new element to the actual array
			 */
            _value_table[index][t_len] = value;
            ++_len[index];
        }
    }

    // rehash all elements into a table of the new capacity
    private final void resize(int newCapacity) {
        // no room for more
        if (_value_table.length == MAXIMUM_CAPACITY) {
            // The table cannot grow any further. Raising the threshold stops add from asking for
            // another resize.
            threshold = Integer.MAX_VALUE;
            return;
        }

        // length of arrays by table
        int[] old_len = _len;
        // data that must be reallocated
        // on the new buckets
        _len = new int[newCapacity];
        // value table: shift values to new locations
        byte[][] old_value = _value_table;
        // The new tables start all null, and every live element is rehashed into them.
        _value_table = new byte[newCapacity][];

        // relocation of data
        // starting from the bottom
        for (int parent = old_value.length - 1; parent >= 0; --parent) {
            // Buckets with _len 0 are skipped even if they hold an array, and that array is
            // dropped.
            if (old_len[parent] != 0) {
                // relocation of values and len
                for (int i = old_len[parent] - 1; i >= 0; --i) {
                    // get next value
                    byte value = old_value[parent][i];
                    // compute index on the new table
                    int index = indexFor(hash(value), newCapacity);
                    // insert it
                    if (_value_table[index] == null)
                        insertInitial(index, value);
                    else
                        insert(index, value);
                }
                // merge children
                int dad = parent >>> 1;
                // reuse the old array for an empty parent bucket
                if (_value_table[dad] == null) {
                    // The old bucket array becomes empty storage for a null slot at parent / 2. It
                    // is never read again, because parent only decreases and later passes read
                    // other old arrays.
                    _value_table[dad] = old_value[parent];
                }
            }
        }
        // next resize point
        threshold = (int) (newCapacity * loadFactor);
        // Bumping modCount makes open iterators fail.
        modCount++;
    }

    // logical index of the hash bucket for a given hash
    private static final int indexFor(int h, int length) {
        // The length must be a power of two. The mask keeps the result in 0..length-1 even for
        // negative hashes.
        return h & (length - 1);
    }


    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(byte value) {
        // compute the hash table index
        final int index_for_value = indexFor(hash(value), _value_table.length);
        // Tests _len rather than null, because a bucket may keep an array with no live elements
        // after remove, clear or array reuse.
        if (_len[index_for_value] == 0) {
            return false;
        }
        // for each value in the array
        // by value[index], returns true if the same element is found
        for (int i = _len[index_for_value] - 1; i >= 0; --i) {
            if (_value_table[index_for_value][i] == value)
                return true;
        }
        return false;
    }

    public byte[] toArray() {
        // Output order is buckets from last to first, and stored order within each bucket.
        byte[] _a = new byte[size];
        int pos = 0;
        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] != 0) {
                System.arraycopy(_value_table[i], 0, _a, pos, _len[i]);
                pos += _len[i];
            }
        }
        return _a;
    }

    // table of tables
    protected int[] _len;
    protected byte[][] _value_table;

    public boolean add(byte value) {
        final int h = hash(value);

        int index = indexFor(h, _value_table.length);
        if (_value_table[index] == null) {
            // new bucket'ld be necessary
            if (size + 1 >= threshold) {
                resize(_value_table.length << 1);
                index = indexFor(h, _value_table.length);
                // After doubling, the target slot may already hold an array, possibly an empty
                // reused one. The value must be appended to it, not replace it.
                if (_value_table[index] != null) {
                    insert(index, value);
                    ++modCount;
                    ++size;
                    return true;
                }
            }
            // there is no [index]-th bucket yet: create it
            insertInitial(index, value);
            ++size;
            ++modCount;
            return true;
        }

        // check for duplicates
        for (int i = _len[index] - 1; i >= 0; --i) {
            if (_value_table[index][i] == value) {
                return false;
            }
        }

        // new bucket'ld be necesary
        if (size + 1 >= threshold) {
            resize(_value_table.length << 1);
            index = indexFor(h, _value_table.length);
            // After doubling, the value may map to a slot that has no array yet.
            if (_value_table[index] == null) {
                insertInitial(index, value);
                ++modCount;
                ++size;
                return true;
            }
        }
        insert(index, value);
        ++size;
        ++modCount;
        return true;
    }

    public boolean remove(byte value) {
        int index_for_value = indexFor(hash(value), _value_table.length);
        if (_len[index_for_value] == 0)
            return false;

        // check for the element
        for (int i = _len[index_for_value] - 1; i >= 0; --i) {
            if (_value_table[index_for_value][i] == value) {
                // swap it with the latest element
                // to ensure constant time removal
                _value_table[index_for_value][i] = _value_table[index_for_value][--_len[index_for_value]];
                --size;
                ++modCount;
                return true;
            }
        }
        return false;
    }


    public boolean containsAll(ByteCollection collection) {
        // Stops at the first value not contained, because foreach ends when the walker returns
        // false.
        return collection.foreach(new ByteWalker() {
            public boolean walk(byte value) {
                return contains(value);
            }
        });
    }

    public boolean containsAll(byte[] collection) {
        for (byte o : collection) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }


    public boolean addAll(ByteCollection collection) {
        // add changes modCount only when it stores a value, and resizes happen only then too. So a
        // changed count means something was added.
        final int mc = modCount;

        collection.foreach(new ByteWalker() {
            public boolean walk(byte value) {
                add(value);
                return true;
            }
        });

        // true if any element was added
        return mc != modCount;
    }

    public boolean addAll(byte[] collection) {
        final int mc = modCount;

        for (byte o : collection) {
            add(o);
        }
        return mc != modCount;
    }

    public boolean retainAll(ByteCollection collection) {
        boolean dirty = false;
        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] != 0)
                for (int j = _len[i] - 1; j >= 0; --j) {
                    if (!collection.contains(_value_table[i][j])) {
                        dirty = true;
                        _value_table[i][j] = _value_table[i][--_len[i]];
                        --size;
                    }
                }
        }
        if (dirty) {
            // modCount is bumped once for the whole pass, not once per removed element.
            ++modCount;
            return true;
        } else
            return false;
    }

    /**
     * Arrays.binarySearch requires collection to be sorted ascending, so a sorted copy is searched.
     */
    public boolean retainAll(byte[] collection) {
        boolean dirty = false;
        collection = collection.clone();
        Arrays.sort(collection);
        for (int i = _value_table.length - 1; i >= 0; --i) {
            if (_len[i] != 0) {
                for (int j = _len[i] - 1; j >= 0; --j) {
                    // returns the position of
                    // the element in the array
                    if ((Arrays.binarySearch(collection, _value_table[i][j])) < 0) {
                        dirty = true;
                        _value_table[i][j] = _value_table[i][--_len[i]];
                        --size;
                    }
                }
            }
        }
        if (dirty) {
            ++modCount;
            return true;
        } else
            return false;
    }

    public boolean removeAll(ByteCollection collection) {
        final int mc = modCount;

        collection.foreach(new ByteWalker() {
            public boolean walk(byte value) {
                remove(value);
                return true;
            }
        });

        return mc != modCount;
    }

    public boolean removeAll(byte[] collection) {
        final int mc = modCount;

        for (byte o : collection) {
            remove(o);
        }
        return mc != modCount;
    }

    public void clear() {
        // Bucket arrays stay allocated for reuse; only the live lengths are reset.
        for (int i = _len.length - 1; i >= 0; --i) {
            _len[i] = 0;
        }
        size = 0;
        ++modCount;
    }

    /**
     * Visits buckets from last to first. Returns false as soon as the walker does, and true
     * otherwise, including when the set is empty.
     */
    public boolean foreach(ByteWalker walker) {
        if (size == 0) {
            return true;
        }

        // buckets loop
        for (int i = _value_table.length - 1; i >= 0; --i) {
            // bucket not empty
            if (_len[i] != 0) {
                // bucket elements loop
                for (int j = _len[i] - 1; j >= 0; --j) {
                    // forward each element
                    if (!walker.walk(_value_table[i][j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public ByteIterator iterator() {
        return new InternalIterator();
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        this.foreach(new ByteWalker() {
                         public boolean walk(byte value) {
                             sb.append(value + " ");
                             return true;
                         }
                     }
        );
        return sb.toString();
    }

    /**
     * Walks buckets from last to first and each bucket from its end. Throws
     * ConcurrentModificationException once the set changes by any means other than this iterator's
     * remove.
     */
    protected class InternalIterator implements ByteIterator {
        protected int modCount = ByteHashSet.this.modCount;
        protected boolean _found;
        protected int hashIndex = _value_table.length;
        protected int pos = -1;


        public boolean next() {
            _found = false;
            if (ByteHashSet.this.modCount != modCount) throw new ConcurrentModificationException();

            // Steps down within the current bucket. pos 0 means the bucket is finished.
            if (pos > 0) {
                --pos;
                _found = true;
                return true;
            }

            --hashIndex;
            while (hashIndex >= 0) {
                if (_len[hashIndex] == 0) {
                    --hashIndex;
                    continue;
                }

                pos = _len[hashIndex] - 1;
                if (pos != -1) {
                    _found = true;
                    return true;
                }

                --hashIndex;
            }

            // there are no more values to return
            return false;
        }


        public void remove() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert (hashIndex >= 0);

            if (ByteHashSet.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }

            _found = false;

            // Shrinks the bucket; the last element fills the removed slot.
            int last_pos = --_len[hashIndex];

            if (last_pos != pos) {
                _value_table[hashIndex][pos] = _value_table[hashIndex][last_pos];
            }

            size--;
            // Resyncing keeps this iterator usable after its own removal, while other iterators
            // see the change.
            this.modCount = ++ByteHashSet.this.modCount;
        }


        public byte value() {
            if (!_found) {
                throw new IllegalStateException();
            }
            assert (hashIndex >= 0);
            return _value_table[hashIndex][pos];
        }
    }
}
