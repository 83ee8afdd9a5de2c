/*
 * Contract for an int-to-short map that reports absent keys with its no-entry value and can be
 * walked, iterated or copied into lists.
 */
package brivetix.collection;

public interface IntShortMap 
{
	int size();
	boolean isEmpty();
	short no_entry_value();	
	boolean containsKey(int key);
	boolean containsValue(short value);	
	short get(int key);
	short get(int key, short defaultValue);
	short put(int key, short value);
	short remove(int key);
	void putAll(IntShortMap map);
	void clear();
	IntList cloneKeys();
	ShortList cloneValues();
	IntShortIterator iterator();
	boolean foreach(IntShortWalker walker);
}
