package brivetix.collection;

/**
 * Element traversal of the collection
 *
 * @param <K>
 * @param <V>
 */
public interface KVWalker<K, V> {
	/**
	 * @param key
	 * @param value
	 * @return true if walking ought to continue
	 */
	public boolean walk(final K key, final V value);
}
