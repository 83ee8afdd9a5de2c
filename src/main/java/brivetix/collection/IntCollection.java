package brivetix.collection;

/**
 * 是Java.util.Collection的一个特定的整数版本
 * <p>
 * 您可以使用foreach和IntWalker更快地遍历集合
 */
public interface IntCollection {
    /**
     * 返回此集合中的值数
     *
     * @return 此集合中的值数（集合的容量）
     */
    public int size();

    /**
     * 如果此集合没有保存任何元素返回true
     *
     * @return true如果此集合为空
     */
    public boolean isEmpty();

    /**
     * 将此集合中所有的值到一个数组
     */
    public int[] toArray();

    /**
     * 将指定的值添加到此集合（可选操作）
     *
     * @param value 添加到此集合中的值
     * @return 元素被改变，true
     */
    public boolean add(int value);

    /**
     * 删除集合中指定值，如果存在的话（可选操作）
     *
     * @param value 将被删除的值，如果存在
     * @return 返回true如果集合中已经改变
     */
    public boolean remove(int value);

    /**
     * 返回true这个集合中包含指定的值。
     *
     * @param value 要在此集合中测试存在的值
     * @return true，如果这个集合包含指定的值
     */
    public boolean contains(int value);

    /**
     * 返回true这个集合包含所有集合中的值。
     *
     * @param c  要在此集合中测试存在的集合
     * @return 返回true如果这个集合中含有所有集合中的值，否则false
     */
    public boolean containsAll(IntCollection c);

    /**
     * 返回true此集合所有值在数组中的值。
     *
     * @param array 要在此集合中测试存在的数组
     * @return 返回true如果这个集合中含有所有数组中的值，否则false
     */
    public boolean containsAll(int[] array);

    /**
     * 添加此集合中的所有元素,在指定的集合中不存在
     * 如果指定的集合也是一个集合，它执行此集合工会
     *
     * @param c 整数集合中的所有元素。
     * @return 返回true如果这个集合已经改变
     */
    public boolean addAll(IntCollection c);

    /**
     * 添加这个数组的所有元素放入集合中
     * @param array 此集合中的所有元素。
     * @return 返回true如果这个集合已经改变
     */
    public boolean addAll(int[] array);

    /**
     * 只有当指定的集合也是一个集合，构成它的执行本集共同
     *
     * @param c 集合中的所有元素将保留在这个集合中。
     * @return 返回true如果这个集合已经改变
     */
    public boolean retainAll(IntCollection c);

    /**
     * 只有当指定的集合也是一个集合，构成它的执行本集共同
     *
     * @param array 在集合中的所有元素将保留在这个集合中。
     * @return 返回true如果这个集合已经改变
     */
    public boolean retainAll(int[] array);

    /**
     * 删除所有这些集合中包含的值在指定的收藏（可选操作）
     *
     * @param c 要删除这个集合中的所有元素。
     * @return 返回true如果这个集合已经改变
     */
    public boolean removeAll(IntCollection c);

    /**
     * 删除所有这些集合中包含的值在指定的数组（可选操作）
     *
     * @param array 要删除这个集合中的所有元素。
     * @return 返回true如果这个集合已经改变
     */
    public boolean removeAll(int[] array);

    /**
     * 删除此集合中的所有元素（可选操作）
     */
    public void clear();

    /**
     * 遍历集合中的元素，直到walker返回false
     *
     * @param walker  walker 对集合中的每个元素操作
     * @return true如果walker完成了所有元素的操作，否则false
     */
    public boolean foreach(IntWalker walker);

    /**
     *在指定的集合中返回一个迭代器。
     *
     * @return 返回数据中的迭代器
     */
    public IntIterator iterator();

}// IntCollection
