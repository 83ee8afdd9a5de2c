/*
 * Contract for a map from primitive long keys to object values, with lookup, insertion, removal,
 * bulk copy, list snapshots of keys and values, and two traversal styles.
 */
package brivetix.collection;

public interface LongObjMap<V> {

	public int size();

	public boolean isEmpty();

	public boolean containsKey(long key);

	public boolean containsValue(V value);

	public V get(long key);

	public V put(long key, V value);

	public V putIfAbsent(long key, V value);

	public V remove(long key);

	public void putAll(LongObjMap<V> map);

	public void clear();

	public LongList cloneKeys();

	public ObjList<V> cloneValues();

	public LongObjIterator<V> iterator();

	public boolean foreach(LongObjWalker<V> walker);
}
