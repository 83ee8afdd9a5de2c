package brivetix.collection;

/**
 * Iterator pairs
 *
 * @param <K>
 * @param <V>
 */
public interface KVIterator<K, V> extends Iterator {

	/**
	 * In KVHashMap, valid only after next() returned true, otherwise IllegalStateException.
	 */
	K key();

	V value();

}
