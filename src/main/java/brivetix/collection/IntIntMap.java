/*
 * Contract for a map from int keys to int values, with a no_entry_value for absent keys, copies of
 * the keys and values, an iterator and walker-based traversal.
 */
package brivetix.collection;

public interface IntIntMap {
	int size();
	boolean isEmpty();
	int no_entry_value();
	boolean containsKey(int key);
	boolean containsValue(int value);
	int get(int key);
	int get(int index, int defaultValue);
	int put(int key, int value);
	int remove(int key);
	void putAll(IntIntMap o);
	void clear();
	IntList cloneKeys();
	IntList cloneValues();
	IntIntIterator iterator();
	boolean foreach(IntIntWalker walker);
}
