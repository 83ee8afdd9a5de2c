/*
 * Contract for maps from byte keys to short values, with bulk copy, cloned key and value lists, a
 * cursor and a stoppable walk.
 */
package brivetix.collection;

public interface ByteShortMap {

	int size();
	boolean isEmpty();
	short no_entry_value();

	boolean containsKey(byte key);
	boolean containsValue(short value);

	short get(byte key);
	short get(byte key, short default_value);
	short put(byte key, short value);
	short remove(byte key);

	void putAll(ByteShortMap m);
	void clear();

	ByteList cloneKeys();
	ShortList cloneValues();
	ByteShortIterator iterator();
	boolean foreach(ByteShortWalker w);
}
