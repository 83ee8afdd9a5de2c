/*
 * Declares a map from long keys to long values. In LongLongHashMap, get, put and remove return
 * no_entry_value when the key is absent, so only containsKey tells absence apart from a stored
 * no_entry_value.
 */
package brivetix.collection;

public interface LongLongMap {
	public int size();

    public boolean isEmpty();

    public long no_entry_value();

    public boolean containsKey(long key);

    public boolean containsValue(long value);

    public long get(long key);

    public long get(long key, long default_value);
    
    public long put(long key, long value);

    public long remove(long key);

    public void putAll(LongLongMap m);

    public void clear();

    public LongList cloneKeys();

    public LongList cloneValues();

	public LongLongIterator iterator();

	public boolean foreach(LongLongWalker w);
}
