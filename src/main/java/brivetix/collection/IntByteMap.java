package brivetix.collection;

/**
 * IntByteMap是一个映射的基本类型
 * 具有一个整数键和字节值，只有primitive值，缺失功能的JAVA内置的地图，但是更小的内存和更快的操作。
 */
public interface IntByteMap {
    /**
     * 返回该映射中的键值映射的数目。
     *
     * @return 映射中键值映射个数
     */
    public int size();

    /**
     * 如果此映射不包含键 – 值映射返回true
     *
     * @return true表示为空，false表示不为空
     */
    public boolean isEmpty();

    /**
     * 返回用于标识空值的值
     *
     * @return 空值
     */
    public byte no_entry_value();

    /**
     * 如果此映射包含指定键的映射关系返回true
     *
     * @param key 键
     * @return true包含
     */
    public boolean containsKey(int key);

    /**
     * 如果此映射包含一个或多个值映射关系返回true
     *
     * @param value 值
     * @return true包含
     */
    public boolean containsValue(byte value);

    /**
     * 返回映射到指定键的值，如果该映射不包含该键映射则返回no_entry_value。
     *
     * @param key 键
     * @return 值
     */
    public byte get(int key);

    /**
     * 获取指定键的值，如果它不存在，则返回提供的默认值。
     *
     * @param key 要查找的键
     * @param def 要返回的默认值  
     * @return 键或默认值的值
     */
    public byte get(int key, byte def);

    /**
     * 与指定的值将指定的键映射到指定的值。
     *
     * @param key 键
     * @param value 值
     * @return 被替换的值，如果没有被替换则为no_entry_value
     */
    public byte put(int key, byte value);

    /**
     * 删除指定键的键值对
     *
     * @param key 键
     * @return 被移除的值，若不存在返回no_entry_value
     */
    public byte remove(int key);

    /**
     * 将指定的所有键值映射复制到此映射中
     *
     * @param t mappings的集合
     */
    public void putAll(IntByteMap t);

    /**
     * 删除该所有键值对
     */
    public void clear();

    /**
     * 克隆此映射的键的Int列表
     */
    public IntList cloneKeys();

    /**
     * 克隆此map中的值
     */
    public ByteList cloneValues();

    /**
     * 返回映射的key-value值迭代器
     */
    public IntByteIterator iterator();

    /**
     * 对map中的每项执行walk操作
     * 如果walker返回false，将停止遍历并返回false
     *
     * @param iw walker 操作
     * @return 操作失败返回false，否则返回true
     */
    public boolean foreach(IntByteWalker iw);
}// IntByteMap
