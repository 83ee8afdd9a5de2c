/*
 * Byte collection that adds a removeAll taking a byte array.
 */
package brivetix.collection;

public interface ByteSet extends ByteCollection {
	public abstract boolean removeAll(byte[] array);
}
