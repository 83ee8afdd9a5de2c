/*
 * Declares a map from long keys to int values, with the same operations as LongLongMap except that
 * values are int and value snapshots come back as an IntList.
 */
package brivetix.collection;

public interface LongIntMap {
	public int size();

    public boolean isEmpty();

    public int no_entry_value();

    public boolean containsKey(long key);

    public boolean containsValue(int value);

    public int get(long key);

    public int get(long key, int default_value);
    
    public int put(long key, int value);

    public int remove(long key);

    public void putAll(LongIntMap m);

    public void clear();

    public LongList cloneKeys();

    public IntList cloneValues();

	public LongIntIterator iterator();

	public boolean foreach(LongIntWalker w);
}
