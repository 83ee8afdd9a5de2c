/*
 * Callback for visiting key-value pairs; returning false stops the traversal.
 */
package brivetix.collection;

public interface LongObjWalker<T> {

	public boolean walk(long key, T v);
}
