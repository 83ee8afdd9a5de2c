/*
 * Adds a short-typed value accessor to the package's Iterator type.
 */
package brivetix.collection;

public interface ShortIterator
extends Iterator
{
	public short value();
}
