/*
 * Callback for foreach; returning false stops the traversal early.
 */
package brivetix.collection;

public interface IntObjWalker<T> {

	boolean walk(int key, T value);
}
