/*
 * Iteration over int key/value pairs, as returned by IntIntHashMap.iterator().
 */
package brivetix.collection;

public interface IntIntIterator extends Iterator {
	/**
	 * In IntIntHashMap, valid only after next() returned true; otherwise IllegalStateException.
	 */
	int key();

	int value();
}
