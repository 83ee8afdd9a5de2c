/*
 * Contract for a map from int keys to long values. IntLongHashMap implements it, returning
 * no_entry_value for absent keys and traversing with an IntLongIterator or an IntLongWalker.
 */
package brivetix.collection;

public interface IntLongMap {
	int size();
	boolean isEmpty();
	long no_entry_value();
	boolean containsKey(int key);
	boolean containsValue(long value);
	long get(int key);
	long get(int index, long default_value);
	long put(int key, long value);
	long remove(int key);
	void putAll(IntLongMap o);
	void clear();
	IntList cloneKeys();
	LongList cloneValues();
	IntLongIterator iterator();
	boolean foreach(IntLongWalker walker);
}
