/*
 * In LongLongHashMap, key() and value() throw IllegalStateException unless the last next() found
 * an entry.
 */
package brivetix.collection;

public interface LongLongIterator extends Iterator {
	public long key();
	public long value();
}
