package brivetix.collection;

/**
 * Transformation pairs
 *
 * @param <K>
 * @param <V>
 * @param <R>
 */
public interface KVTransform<K, V, R> {

	/**
	 * Produces one result of type R from a single key and value pair.
	 */
	R execute(K key, V value);

}
