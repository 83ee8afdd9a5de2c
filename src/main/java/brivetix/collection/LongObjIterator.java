/*
 * Adds accessors for the current entry's key and value to Iterator.
 */
package brivetix.collection;

public interface LongObjIterator<V> extends Iterator {

	public long key();

	public V value();
}
