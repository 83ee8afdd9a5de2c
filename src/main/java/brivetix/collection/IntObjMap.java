/*
 * Contract for maps from primitive int keys to objects, with snapshot copies, walker-based
 * traversal and an iterator allowing removal.
 */
package brivetix.collection;

public interface IntObjMap<V> {
	
	int size();
	
	boolean isEmpty();
	
	boolean containsKey(int key);
	
	boolean containsValue(V value);
	
	V get(int key);
	
	V put(int key, V value);
	
	V putIfAbsent(int key, V value);
	
	V remove(int key);
	
	void putAll(IntObjMap<V> m);
	
	void clear();
	
	IntList cloneKeys();

	ObjList<V> cloneValues();
	
	IntObjIterator<V> iterator();	// allow remove
	
	boolean foreach(IntObjWalker<V> walker);

}
