/*
 * Visitor callback; returning false from walk stops ObjHashSet.foreach early.
 */
package brivetix.collection;

public interface ObjWalker<T>
{
    public boolean walk(T t);
}
