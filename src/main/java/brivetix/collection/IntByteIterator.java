package brivetix.collection;

/**
 * IntByteMap的键值对迭代器
 * 具有一个整数键和字节值，只有primitive值。
 */
public interface IntByteIterator extends Iterator {
    /**
     * 检索当前键
     *
     * @return 当前键
     */
    public int key();

    /**
     * 检索当前值
     *
     * @return 当前值
     */
    public byte value();
}// IntByteIterator
