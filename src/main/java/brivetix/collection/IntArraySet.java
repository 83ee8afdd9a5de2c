/*
 * Stores a set of distinct ints in the live window _data[_head, _tail), checking membership by a
 * linear scan, so element order is not kept. Growth and compaction both go through ensureCapacity,
 * which either allocates a larger array or shifts the window back to index 0 before writing at
 * _tail. Removing the head element only advances _head. Removing elsewhere moves the last element
 * into the hole, except removeAt, which shifts later elements left. Every change bumps modCount,
 * which each InternalIterator compares against its own copy to fail fast.
 */
package brivetix.collection;

import brivetix.util.BooleanWrapper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * 基于数组的IntSet接口实现
 */
public class IntArraySet implements IntSet {

    /** 内部数据数组 */
    protected int[] _data;
    /** 头部索引标志 */
    protected int _head;
    /** 尾部索引标志 */
    protected int _tail;
    /** 默认容量 */
    protected static final int DEFAULT_CAPACITY = 10;


    /**
     * 当前修改次数
     * 用于迭代器操作时验证并发修改异常
     */
    protected volatile int modCount = 0;

    /**
     * 获取当前修改次数
     * 用于迭代器验证并发修改
     *
     * @return 修改次数
     */
    public final int getModCount() {
        return modCount;
    }

    /**
     * 用默认容量构造一个IntArraySet
     */
    public IntArraySet() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * 构造一个IntArraySet，使指定的容量
     *
     * @param capacity 初始容量
     */
    public IntArraySet(int capacity) {
        // capacity must not be negative, or array creation throws; zero is allowed, and the first
        // add then grows the array to 1 slot, since (0*3>>1)+1 = 1.
        _data = new int[capacity];
    }

    /**
     * 构造一个IntArraySet，给定的IntCollection中包含的容量大小的目标
     *
     * @param collection 集合
     */
    public IntArraySet(IntCollection collection) {
        // The array is sized to collection.size(), so the walker can write at _tail++ without
        // ensureCapacity; contains drops duplicates, so that size is only an upper bound and
        // modCount stays 0.
        this(collection.size());
        collection.foreach(new IntWalker() {
            public boolean walk(int key) {
                if (!contains(key)) _data[_tail++] = key;
                return true;
            }
        });
    }

    /**
     * 获取指定位置处的值
     * 注：该位置为相对位置
     *
     * @param index 位置
     * @return 相对位置的值
     */
    public int get(int index) {
        // index is relative to _head, so with _head = 3, get(0) reads _data[3].
        if(index >= size()) throw new ArrayIndexOutOfBoundsException(index);
        return _data[_head + index];
    }

    /**
     * 移动空间
     * 当容量未达到指定空间容量时
     * 执行扩展
     *
     * @param iCapacity 期望容量
     */
    public void ensureCapacity(int iCapacity) {
        // Growth path: the new length is 1.5 times the old plus one, or the request if that is
        // larger; length 10 becomes 16, while a request for 20 gives 20; the window is copied to
        // the front of the new array.
        if (iCapacity > _data.length) {
            final int size = size(); // 原有容量大小
            int newCap = (_data.length * 3 >> 1) + 1;
            if (newCap < iCapacity) newCap = iCapacity;

            int[] newData = new int[newCap];
            System.arraycopy(_data, _head, newData, 0, size);
            _data = newData;
            _tail = size;
            _head = 0;

            modCount++;
        }else {
            final int size = size(); // 原有容量大小
            // Enough total room but too little behind _tail: with length 10, _head 4, _tail 9 and
            // a request for 7, 7-5=2 > 10-9=1, so the 5 elements shift to index 0 and leave 5 free
            // slots.
            if (iCapacity - size > _data.length - _tail) {
                System.arraycopy(_data, _head, _data, 0, size);
                _tail = size;
                _head = 0;

                modCount++;
            }
        }
    }

    //-----------------接口实现-----------

    /**
     * {@inheritDoc}
     */
    public int size() {
        return _tail - _head;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return _head == _tail;
    }

    /**
     * {@inheritDoc}
     */
    public boolean add(int element) {
        // The duplicate check is a linear scan, so add costs O(size); ensureCapacity must run
        // before the write because it may replace _data or move the window.
        if (contains(element)) return false;

        ensureCapacity(size() + 1);
        _data[_tail++] = element;

        modCount++;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsAll(IntCollection c) {
        // foreach stops at the first key not held here and returns false; an empty c yields true.
        return c.foreach(new IntWalker() {
            public boolean walk(int key) {
                return contains(key);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsAll(int[] array) {
        for (int i : array) if (!contains(i)) return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean addAll(IntCollection c) {
        // optimize for c being empty
        final int sz = c.size();
        // Space is reserved for all sz keys even if some are duplicates, so the unchecked writes
        // at _tail++ below can never overrun.
        if (sz == 0) return false;

        ensureCapacity(size() + sz);
        final BooleanWrapper modified = new BooleanWrapper(false);
        c.foreach(new IntWalker() {
            public boolean walk(int key) {
                if (!contains(key)) {
                    _data[_tail++] = key;
                    modified.set(true);
                }
                return true;
            }
        });
        // A batch that adds several keys still counts as a single modification.
        if (modified.get()) modCount++;
        return modified.get();
    }

    /**
     * {@inheritDoc}
     */
    public boolean addAll(int[] array) {
        final int len = array.length;
        // The array is walked from its end, so new keys are appended in reverse order; repeats
        // inside the array are dropped because contains already sees the ones just appended.
        ensureCapacity(size() + len);

        boolean modified = false;
        for (int i = array.length-1;i>=0;i--) {
            if (!contains(array[i])) {
                _data[_tail++] = array[i];
                modified = true;
            }
        }
        if (modified) modCount++;
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    public boolean retainAll(IntCollection c) {
        boolean modified = false;
        int s = size();
        // Three phases: drop rejected keys from the head, then from the tail, then walk i from
        // _tail-2 down to _head+1, replacing a rejected key with the current last one, which was
        // already checked. Trace: [1,2,3,4] kept against {1,4}; at i=2 the 3 becomes 4 and _tail
        // drops to 3; at i=1 the 2 becomes 4 and _tail drops to 2, leaving [1,4].
        while (_head < _tail && !c.contains(_data[_head]))
            _head++;
        while (_head < _tail && !c.contains(_data[_tail - 1]))
            _tail--;
        for (int i = _tail - 2; i > _head; i--)
            if (!c.contains(_data[i]))
                _data[i] = _data[--_tail];
        // A change is detected by comparing sizes; an emptied window is reset to 0 so later adds
        // start at the front of the array.
        if (s != size()) {
            modified = true;
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    public boolean retainAll(int[] array) {
        boolean modified = false;
        int s = size();
        // Arrays.binarySearch requires array sorted ascending, so a sorted copy is searched.
        array = array.clone();
        Arrays.sort(array);
        // Same three-phase scan as retainAll(IntCollection), but each lookup is a binary search
        // costing O(log m).
        while (_head < _tail && Arrays.binarySearch(array, _data[_head]) < 0)
            _head++;
        while (_head < _tail && Arrays.binarySearch(array, _data[_tail - 1]) < 0)
            _tail--;
        for (int i = _tail - 2; i > _head; i--)
            if (Arrays.binarySearch(array, _data[i]) < 0)
                _data[i] = _data[--_tail];
        if (s != size()) {
            modified = true;
            modCount++;
            if (_head == _tail) {
                _tail = _head = 0;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeAll(IntCollection c) {
        boolean modified = false;
        int s = size();
        // Mirror of retainAll with the test inverted: keys found in c are dropped.
        while (_head < _tail && c.contains(_data[_head]))
            _head++;
        while (_head < _tail && c.contains(_data[_tail - 1]))
            _tail--;
        for (int i = _tail - 2; i > _head; i--)
            if (c.contains(_data[i]))
                _data[i] = _data[--_tail];
        if (s != size()) {
            modified = true;
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeAll(int[] array) {
        boolean modified = false;
        int s = size();
        // A sorted copy of array is searched, as binarySearch needs.
        array = array.clone();
        Arrays.sort(array);
        while (_head < _tail && Arrays.binarySearch(array, _data[_head]) >= 0)
            _head++;
        while (_head < _tail && Arrays.binarySearch(array, _data[_tail - 1]) >= 0)
            _tail--;
        for (int i = _tail - 2; i > _head; i--)
            if (Arrays.binarySearch(array, _data[i]) >= 0)
                _data[i] = _data[--_tail];
        if (s != size()) {
            modified = true;
            modCount++;
            if (_head == _tail) {
                _head = _tail = 0;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        // Elements stay in the array but fall outside the window; capacity is kept.
        _tail = _head = 0;
        modCount++;
    }

    /**
     * {@inheritDoc}
     */
    public boolean remove(int entry) {
        // A match at the head just advances _head; a match elsewhere takes the last element,
        // except that when it is the last, the --_tail in the test alone removes it.
        for (int i = _head; i < _tail; i++) {
            if (_data[i] == entry) {
                if (i == _head) {
                    _head++;
                }else if (i != --_tail) {
                    _data[i] = _data[_tail];
                }

                if(_head == _tail) {
                    _head = _tail = 0;
                }

                modCount++;
                return true;
            }
        }
        return false;
    }

    public int[] toArray() {
        final int sz = size();
        int out[] = new int[sz];
        // Returns a new array holding only the window.
        System.arraycopy(_data, _head, out, 0, sz);
        return out;
    }

    /**
     * {@inheritDoc}
     */
    public boolean contains(int entry) {
        for (int i = _head; i < _tail; i++)
            if (_data[i] == entry)
                return true;

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean foreach(IntWalker walker) {
        // Stops at the first walk that returns false.
        for (int i = _head; i < _tail; i++) {
            if (! walker.walk(_data[i])) {
                return false;
            }
        }
        return true;
    }

    public int removeAt(int offset) {
        // bounds check
        if (offset < 0 || offset >= size()) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        int obj = _data[_head + offset];

        // Unlike remove, this keeps order by shifting later elements left; --_tail in the next
        // test runs only when offset is not 0. With [a,b,c,d] at _head 0, removeAt(1) sets _tail
        // to 3 and copies c and d one slot left.
        if (offset == 0) {
            _head++;
        } else if (offset + _head == --_tail) {
            // nothing
        } else {
            System.arraycopy(_data, _head + offset + 1, _data,
                _head + offset, _tail - _head - offset);
        }

        if(_head == _tail) {
            _head = _tail = 0;
        }

        modCount++;
        return obj;
    }

    /**
     * {@inheritDoc}
     */
    public IntIterator iterator() {
        return new InternalIterator();
    }

    protected class InternalIterator implements IntIterator {
        /**
         * Starts one slot before the first element, so the first next() lands on _head.
         */
        protected int _pos = _head - 1;

        /**
         * modCount记录当前iterator修改次数 通过比较modCount和外部类的modCount判断是否抛出并发修改异常
         */
        protected int modCount = IntArraySet.this.modCount;

        protected boolean _found;

        public boolean next() {
            _found = false;
            // 验证并发操作异常
            if (IntArraySet.this.modCount != modCount) throw new ConcurrentModificationException();

            // Advances only while _pos is below the last live index.
            if (_pos < _tail - 1) {
                _pos++;
                _found = true;
                return true;
            }else {
                return false;
            }
        }

        public void remove() {
            if (!_found) throw new IllegalStateException();
            assert (_pos < _tail);
            if (IntArraySet.this.modCount != modCount) throw new ConcurrentModificationException();

            _found = false;

            // At the head, _head advances and the next call reaches the new head at _pos+1;
            // elsewhere the not-yet-visited last element fills _pos, and _pos-- makes next() visit
            // it.
            if (_pos == _head) {
                _head++;
            }else if (_pos != --_tail) {
                _data[_pos--] = _data[_tail];
            }

            if (_head == _tail) {
                _head = _tail = _pos = 0;
            }

            // Keeps this iterator in step with the set, so it can go on while other iterators
            // fail.
            modCount = ++ IntArraySet.this.modCount;
        }

        public int value() {
            if (!_found) throw new IllegalStateException();
            assert(_pos < _tail);
            if (IntArraySet.this.modCount != modCount) throw new ConcurrentModificationException();
            return _data[_pos];
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Prints one element per line, in window order.
        for (int i = 0; i < size(); i++) {
            sb.append(get(i)).append("\n");
        }
        return sb.toString();
    }

}// class
