/*
 * Iterator whose value() returns the element at the current position.
 */
package brivetix.collection;

public interface ObjIterator<T> extends Iterator
{
    public T value();
}
