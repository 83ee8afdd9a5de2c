/*
 * Iterator over byte elements; value() returns the current element.
 */
package brivetix.collection;

public interface ByteIterator extends Iterator {
	public byte value();
}
