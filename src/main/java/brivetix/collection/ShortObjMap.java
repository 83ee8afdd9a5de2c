/*
 * Contract for maps from primitive short keys to object values; ShortObjHashMap reads another map
 * only through iterator and foreach.
 */
package brivetix.collection;

public interface ShortObjMap<V>
{
	int size();
	boolean isEmpty();
	boolean containsKey (short k);
	boolean containsValue (V v);
	V get (short k);
	V put (short k, V v);
	V putIfAbsent (short k, V v);
	V remove (short k);
	void putAll (ShortObjMap<V> m);
	void clear();
	public ShortList cloneKeys();
	public ObjList<V> cloneValues();
	public ShortObjIterator<V> iterator();
	public boolean foreach (ShortObjWalker<V> walker);
}
