package brivetix.collection;

/**
 * Interface map
 * 
 * @param <K>
 * @param <V>
 */
public interface KVMap<K, V> {

    /***
     * Get size of map
     * 
     * @return
     */
    int size();

    /***
     * Check empty map
     * 
     * @return
     */
    boolean isEmpty();

    /***
     * Does this key exist in the map
     * 
     * @param key
     * @return
     */
    boolean containsKey(K key);

    /***
     * Does this base contain the following values
     * 
     * @param value
     * @return
     */
    boolean containsValue(V value);

    /***
     * Get value
     * 
     * @param key
     * @return
     */
    V get(K key);

    /**
     * Returns the previous value, or null for a new key. KVHashMap rejects null values.
     */
    V put(K key, V value);

    /**
     * Put if there is no such key
     * 
     * @param key
     * @param value
     * @return
     */
    V putIfAbsent(K key, V value);

    /**
     * Remove the value
     * 
     * @param key
     * @return
     */
    V remove(K key);

    /**
     * Put the specified pairs to the current map
     * 
     * @param map
     */
    void putAll(KVMap<K, V> map);

    /**
     * Clear the base
     */
    void clear();

    /**
     * Return a list containing all the keys
     * 
     * @returns a list containing all the keys
     */
    ObjList<K> cloneKeys();

    /**
     * Return a list containing all the values
     * 
     * @returns a list that contains the values inside the table
     */
    ObjList<V> cloneValues();

    /**
     * KVHashMap iterators fail once the map changes outside them.
     */
    KVIterator<K, V> iterator();

    /**
     * Returns false if the walker stopped early, true once every pair was visited.
     */
    boolean foreach(KVWalker<K, V> walker);

}
