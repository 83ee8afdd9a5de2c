/*
 * Cursor over short-keyed entries; after a true next(), key() and value() read the current entry.
 */
package brivetix.collection;

public interface ShortObjIterator<V> extends Iterator
{
	public short key();
	public V value();
}
