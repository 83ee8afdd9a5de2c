/*
 * Declares a map from short keys to int values, with a no-entry value, a get with a default, list
 * copies of keys and values, an iterator and walker-driven traversal.
 */
package brivetix.collection;

public interface ShortIntMap
{
	public int size();

	public boolean isEmpty();

	public int no_entry_value();

	public boolean containsKey(short key);

	public boolean containsValue(int value);

	public int get(short key);

	public int get(short key, int defaultValue);

	public int put(short key, int value);

	public int remove(short key);

	public void putAll(ShortIntMap map);

	public void clear();

	public ShortList cloneKeys();

	public IntList cloneValues();

	public ShortIntIterator iterator();

	public boolean foreach(ShortIntWalker walker);
}
