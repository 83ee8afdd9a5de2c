/*
 * Adds short key and long value accessors for the current pair to Iterator.
 */
package brivetix.collection;

public interface ShortLongIterator
extends Iterator
{
	public short key();
	public long value();
}
