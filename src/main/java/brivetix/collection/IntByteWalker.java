/*
 * Callback taking each key and value; false stops the walk.
 */
package brivetix.collection;

/**
 * 遍历整数键和字节值键值对的回调接口
 */
public interface IntByteWalker {
    public boolean walk(int key, byte value);
}
