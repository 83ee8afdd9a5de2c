/*
 * Iterator over long elements; value() returns a long.
 */
package brivetix.collection;

public interface LongIterator extends Iterator {
	public long value();
}
