/*
 * Declares a map from short keys to long values, with a no-entry value, a get with a default, list
 * copies of keys and values, an iterator and walker-driven traversal.
 */
package brivetix.collection;

public interface ShortLongMap
{
	public int size();

	public boolean isEmpty();

	public long no_entry_value();

	public boolean containsKey(short key);

	public boolean containsValue(long value);

	public long get(short key);

	public long get(short key, long defaultValue);

	public long put(short key, long value);

	public long remove(short key);

	public void putAll(ShortLongMap map);

	public void clear();

	public ShortList cloneKeys();

	public LongList cloneValues();

	public ShortLongIterator iterator();

	public boolean foreach(ShortLongWalker walker);
}
