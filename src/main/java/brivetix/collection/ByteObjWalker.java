/*
 * Entry callback; returning false stops ByteObjHashMap.foreach early.
 */
package brivetix.collection;

public interface ByteObjWalker<T> {
	public abstract boolean walk( byte key, T value );
}
