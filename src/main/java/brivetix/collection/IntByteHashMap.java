/*
 * Maps int keys to byte values with chaining. Slot i holds parallel key and value arrays plus a
 * count _len[i], and only the first _len[i] entries are live. The table length is a power of two,
 * so indexFor can mask the mixed hash. A missing key yields _no_entry_value, which public
 * constructors require to be zero or negative. put doubles the table when size+1 reaches
 * threshold; bucket arrays start at 4 and double when full, and removal moves the last entry into
 * the hole. Arrays that are replaced are parked at slot idx>>>1 when that slot is null, so a later
 * put there reuses them. modCount lets iterators fail fast.
 */
package brivetix.collection;

import java.util.ConcurrentModificationException;

public class IntByteHashMap implements IntByteMap {
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * 扩展阈值
     * 当元素个数达到该值时，
     * 将自动执行扩展
     */
    protected int threshold;
    /**
     * 指定加载因子
     * threshold = capacity * load_factor
     */
    protected final float loadFactor;
    /** 当前长度 */
    protected int size = 0;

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
     * 用于保存值的长度, 在前面的长度后，将为剩余键数组添加数据， 但可以保持设置的默认容量为2的幂
     */
    protected int[] _len;

    /** 存储数值的二维数组 */
    protected int[][] _key_table;

    /** 存储值的二维数组 */
    protected byte[][] _value_table;

    /**
     * Sets only the load factor and sentinel; the tables and threshold stay unallocated, so a
     * subclass must fill them before any lookup.
     */
    protected IntByteHashMap(float loadFactor, byte noEntryValue) {
        this.loadFactor = loadFactor;
        _no_entry_value = noEntryValue;
    }

    /**
     * 构造使用指定的初始容量和加载因子的空INTMAP
     *
     * @param initialCapacity 初始容量
     * @param loadFactor 加载因子
     */
    public IntByteHashMap(int initialCapacity, float loadFactor, byte noEntryValue){
        // A positive sentinel is rejected, so the sentinel is always zero or negative here.
        if (noEntryValue > 0) throw new RuntimeException("invalid no entry value");

        if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        if (initialCapacity > MAXIMUM_CAPACITY) initialCapacity = MAXIMUM_CAPACITY;
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) throw new IllegalArgumentException("Illegal load factor: " + loadFactor);

        // Rounds up to a power of two, so indexFor can mask: 20 gives capacity 32 and threshold
        // 24, and 0 gives 1.
        int capacity = 1;
        while (capacity < initialCapacity) capacity <<= 1;

        // 初始化
        this.loadFactor = loadFactor;
        this.threshold = (int) (capacity * loadFactor);
        this._len = new int[capacity];
        this._key_table = new int[capacity][];
        this._value_table = new byte[capacity][];
        _no_entry_value = noEntryValue;
    }

    /**
     * 默认指定加载因子，使用指定的初始容量的空Int哈希映射
     *
     * @param initialCapacity 初始容量
     */
    public IntByteHashMap(int initialCapacity, byte noEntryValue){
        this(initialCapacity, DEFAULT_LOAD_FACTOR, noEntryValue);
    }

    /**
     * 默认使用默认容量和加载因子构造一个新的空哈希映射。
     */
    public IntByteHashMap(byte noEntryValue){
        if (noEntryValue > 0) throw new RuntimeException("invalid no entry value");

        // 默认参数
        loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int)(DEFAULT_INITIAL_CAPACITY *DEFAULT_LOAD_FACTOR);
        _len = new int[DEFAULT_INITIAL_CAPACITY];
        _key_table = new int[DEFAULT_INITIAL_CAPACITY][];
        _value_table = new byte[DEFAULT_INITIAL_CAPACITY][];
        _no_entry_value = noEntryValue;
    }

    public IntByteHashMap(){
        this(Byte.MIN_VALUE);
    }

    /**
     * 构造对象的IntByteMap
     *
     * @param m 源映射
     */
    public IntByteHashMap(IntByteMap m){
        // The capacity leaves room under the load factor: 30 entries give 30/0.75+1 = 41, rounded
        // to 64 with threshold 48. Entries are placed directly, bypassing put, so there is no
        // resize and no modCount change, and size is set up front.
        this(Math.max((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR, m.no_entry_value());
        this.size = m.size();
        IntByteIterator it = m.iterator();// 迭代添加
        final int length = _key_table.length;
        while (it.next()) {
            int key = it.key();
            int idx = indexFor(hash(key), length);
            if (_key_table[idx] == null) insertInitial(idx, key, it.value());
            else insert(idx, key, it.value());
        }
    }

    /**
     * 扰动函数
     * 打散键值以提高哈希表的分布效率
     *
     * @param x 键
     * @return 散列值
     */
    private static int hash(int x) {
        // Mixes high bits into the low ones, since indexFor keeps only the low bits.
        x +=  (x << 15) ^ 0xffffcd7d;
        x ^=  (x >>> 10);
        x +=  (x << 3);
        x ^=  (x >>> 6);
        x +=  (x << 2) + (x << 14);
        x ^=  (x >>> 16);
        return x;
    }

    protected final byte _no_entry_value;

    /**
     * {@inheritDoc}
     */
    public byte no_entry_value() {
        return _no_entry_value;
    }

    /**
     * 添加键值对到内部table
     * 注：适用于新添加的元素存储到table数组的位置
     *
     * @param i 当前需要存储table的索引位置
     * @param key 键
     * @param value 值
     */
    private final void insertInitial(int i, int key, byte value) {
        // A fresh bucket starts with room for 4 entries; insert doubles it when full.
        _key_table[i] = new int[4];
        _key_table[i][0] = key;
        _value_table[i] = new byte[4];
        _value_table[i][0] = value;

        _len[i] = 1;
    }

    // 扩展
    private final void resize(final int newsize) {
        // Growth stops at the maximum size; the threshold is raised so put never asks for a resize
        // again.
        if (_value_table.length == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        int[] oldlen = _len;
        _len             = new int[newsize];
        int[][] oldkeys  = _key_table;
        _key_table       = new int[newsize][];
        byte[][] oldvals = _value_table;
        _value_table     = new byte[newsize][];

        // Rehashes every live entry of each old slot into the new table.
        for (int i = oldkeys.length-1; i >= 0; i--) {
            if (oldlen[i] != 0) {
                for (int j = oldlen[i] - 1; j >= 0; j--) {
                    final int key = oldkeys[i][j];

                    final int idx = indexFor(hash(key), newsize);
                    if (_key_table[idx] == null) insertInitial(idx, key, oldvals[i][j]);
                    else insert(idx, key, oldvals[i][j]);
                }

                // The emptied old arrays are parked at slot i>>>1 if it is still null; _len is 0
                // there, so a later put appends into them through insert instead of allocating.
                final int newi = i >>> 1;
                if (_key_table[newi] == null) {
                    _key_table[newi] = oldkeys[i];
                    _value_table[newi] = oldvals[i];
                }
            }
        }

        // For example, 32 slots at 0.75 give a threshold of 24.
        threshold = (int) (newsize * loadFactor);

        modCount++;
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return size == 0;
    }

    private static final int indexFor(int h, int length) { return h & (length-1); }

    /**
     * {@inheritDoc}
     */
    public byte get(final int key) {
        final int idx = indexFor(hash(key), _value_table.length);
        // 如果table[idx]未分配值，则返回no_entry_value
        if (_len[idx] == 0) return _no_entry_value;

        for (int i = _len[idx]-1;i>=0;i--) {
            if (_key_table[idx][i] == key) return _value_table[idx][i];
        }

        return _no_entry_value;
    }

    /**
     * {@inheritDoc}
     */
    public byte get(final int key, final byte otherValue) {
        final int idx = indexFor(hash(key), _value_table.length);
        // 如果table[idx]未分配值，则返回otherValue
        if (_len[idx] == 0) return otherValue;

        for (int i = _len[idx]-1;i>=0;i--) {
            if (_key_table[idx][i] == key) return _value_table[idx][i];
        }

        return otherValue;
    }

    /**
     * 添加元素到_key_table[idx]数组末尾
     * 容量不足时扩展该数组
     *
     * @param idx 添加元素的table索引位置
     * @param key 元素键值
     * @param value 元素
     */
    private final void insert(int idx, int key, byte value) {
        final int len = _len[idx];
        // When the bucket is full, it is copied into arrays twice as long (4 becomes 8) and the
        // new entry is appended.
        if (len == _key_table[idx].length) {
            // 创建一个新的数组, 并比原数组大
            final int ilen = len<<1;

            // 原数组
            int[] ik = _key_table[idx];
            int[] iknew = new int[ilen];
            System.arraycopy(ik,0,iknew,0,len);
            iknew[len] = key;

            byte[] iv = _value_table[idx];
            byte[] ivnew = new byte[ilen];
            System.arraycopy(iv,0,ivnew,0,len);
            ivnew[len] = value;

            _key_table[idx] = iknew;
            _value_table[idx] = ivnew;
            _len[idx]++;

            // The replaced arrays are parked at idx>>>1 when that slot is null, for reuse as in
            // resize.
            final int newi = idx >>> 1;
            if (_key_table[newi] == null) {
                _key_table[newi] = ik;
                _value_table[newi] = iv;
            }
        }else {
            _key_table[idx][len] = key;
            _value_table[idx][len] = value;
            _len[idx]++;
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte put(final int key, final byte value) {
        int idx = indexFor(hash(key), _key_table.length);

        // table[idx]位置无值 直接插入
        if (_key_table[idx] == null) {
            // 如果增加了一个元素到数组大小
            if (size + 1 >= threshold) {
                resize(_key_table.length << 1);
                idx = indexFor(hash(key), _key_table.length);

                // 如果当前已有值
                if (_key_table[idx] != null) {
                    insert(idx, key, value);
                    modCount++;
                    size++;
                    return _no_entry_value;
                }
            }

            insertInitial(idx, key, value);

            modCount++;
            size++;
            return _no_entry_value;
        }

        // 遍历以查找键
        for (int i = _len[idx]-1;i>=0;i--) {
            if (_key_table[idx][i] == key) {
                // Writing the same value returns it without counting a modification.
                if (_value_table[idx][i] == value) return value;
                byte oldValue = _value_table[idx][i];
                _value_table[idx][i] = value;

                modCount++;
                return oldValue;
            }
        }

        // 是否到达当前容量限制
        if (size + 1 >= threshold) {
            resize(_key_table.length << 1);
            idx = indexFor(hash(key), _key_table.length);

            // 当前idx位置以无值 直接添加
            if (_key_table[idx] == null) {
                insertInitial(idx, key, value);

                modCount++;
                size++;
                return _no_entry_value;
            }
        }

        // 添加元素到该位置处
        insert(idx, key, value);
        modCount++;
        size++;
        return _no_entry_value;
    }

    /**
     * {@inheritDoc}
     */
    public byte remove(final int key) {
        final int idx = indexFor(hash(key), _key_table.length);

        // 该位置处未存在值
        if (_len[idx] == 0) return _no_entry_value;

        final int len = _len[idx] - 1;// 最后一个元素的索引
        for (int i = len;i>=0;i--) {
            // 寻找指定键
            if (_key_table[idx][i] == key) {
                byte oldValue = _value_table[idx][i];
                // The last entry fills the hole; the stale copy left at len lies beyond the new
                // _len and is ignored.
                if (i != len) {
                    _value_table[idx][i] = _value_table[idx][len];
                    _key_table[idx][i] = _key_table[idx][len];
                }

                _len[idx]--;
                modCount++;
                size--;
                return oldValue;
            }
        }
        return _no_entry_value;
    }

    /**
     * {@inheritDoc}
     */
    public void putAll(IntByteMap m) {
        // Goes through put, so resizing and replacement behave as for single puts.
        m.foreach(new IntByteWalker() {
            public boolean walk(int key, byte value) {
                put(key, value);
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        // Only the counts are zeroed; the bucket arrays stay allocated and later puts reuse them
        // through insert.
        for (int i = _value_table.length-1;i>=0;i--) _len[i] = 0;
        size = 0;
        modCount++;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(int key) {
        int idx = indexFor(hash(key), _key_table.length);

        if (_len[idx] == 0) return false;

        for (int i = _len[idx]-1;i>=0;i--) if (_key_table[idx][i] == key) return true;

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(byte value) {
        // A full scan costing O(capacity + size).
        for (int i = _value_table.length-1;i>=0;i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i]-1;j>=0;j--) if (_value_table[i][j] == value) return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean foreach(IntByteWalker iw) {
        // Visits slots from the highest index down and each bucket from its last entry to its
        // first.
        if (size == 0) return true;
        for (int i = _key_table.length-1;i>=0;i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i]-1;j>=0;j--) if (!iw.walk(_key_table[i][j], _value_table[i][j])) return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public IntList cloneKeys() {
        final IntArrayList l = new IntArrayList(size);
        if (size == 0) return l;

        // Uses the same order as foreach and cloneValues, so position k in both lists is the same
        // entry.
        for (int i = _key_table.length-1;i>=0;i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i]-1;j>=0;j--) l.add(_key_table[i][j]);
        }

        return l;
    }

    /**
     * {@inheritDoc}
     */
    public ByteList cloneValues() {
        final ByteArrayList l = new ByteArrayList(size);
        if (size == 0) return l;

        for (int i = _value_table.length-1;i>=0;i--) {
            if (_len[i] == 0) continue;
            for (int j = _len[i]-1;j>=0;j--) l.add(_value_table[i][j]);
        }

        return l;
    }

    /**
     * {@inheritDoc}
     */
    public IntByteIterator iterator() {
        return new InternalIterator();
    }

    protected class InternalIterator implements IntByteIterator {
        /**
         * modCount记录当前iterator修改次数 通过比较modCount和外部类的modCount判断是否抛出并发修改异常
         */
        protected int modCount = IntByteHashMap.this.modCount;

        /**
         * 哈希索引 用于得到对应元素索引位置
         */
        protected int hashIndex = _key_table.length;// 初始化为最大
        /**
         * With pos -1, the first next() skips the in-bucket step and searches from slot length-1
         * downward.
         */
        protected int pos = -1;

        protected boolean _found;

        public boolean next() {
            _found = false;
            // 验证并发操作异常
            if (IntByteHashMap.this.modCount != modCount) throw new ConcurrentModificationException();

            // 当前哈希位置中 还存在数值
            if (pos > 0) {
                pos--;
                _found = true;
                return true;
            }

            // 遍历完当前哈希的数值之后
            hashIndex--;
            while (hashIndex >= 0) {
                if (_len[hashIndex] == 0) {
                    hashIndex--;
                    continue;
                }

                pos = _len[hashIndex] - 1;

                if (pos != -1) {
                    _found = true;
                    return true;
                }

                hashIndex--;
            }
            return false;
        }

        public void remove() {
            if (!_found) throw new IllegalStateException();
            if (IntByteHashMap.this.modCount != modCount) throw new ConcurrentModificationException();
            assert(hashIndex >= 0);

            _found = false;

            // The last live entry fills pos; since the walk goes downward, that entry was already
            // visited and will not be seen again.
            final int i = --_len[hashIndex];
            if (i != pos) {
                _value_table[hashIndex][pos] = _value_table[hashIndex][i];
                _key_table[hashIndex][pos] = _key_table[hashIndex][i];
            }

            size--;

            // Keeps this iterator in step with the map, so it can go on while other iterators
            // fail.
            modCount = ++ IntByteHashMap.this.modCount;
        }

        public int key() {
            if (!_found) throw new IllegalStateException();
            return _key_table[hashIndex][pos];
        }

        public byte value() {
            if (!_found) throw new IllegalStateException();
            return _value_table[hashIndex][pos];
        }
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Prints one "key : value" line per entry, in foreach order.
        foreach (new IntByteWalker() {
            public boolean walk(int key,byte value) {
                sb.append(key + " : " + value + "\n");
                return true;
            }
        });

        return sb.toString();
    }

}// class
