package brivetix.collection;

/**
 * Map from byte keys to int values; with byte keys it never holds more than 256 entries.
 */
public interface ByteIntMap {

	public int size();

	public boolean isEmpty();

	/**
	 * Value returned by get, put and remove for an absent key; a stored value equal to it cannot
	 * be told apart from a missing key.
	 */
	public int no_entry_value();

	public boolean containsKey(final byte key);

	public boolean containsValue(final int value);

	/**
	 * returns the no_entry_value()) if there is no such key in the map
	 */
	public int get(final byte key);

	/**
	 * returns the specified default_value parameter if there is no such key in the map
	 */
	public int get(final byte key, final int default_value);

	/**
	 * returns no_entry_value()) if the key was not in the map, or if the value associated with the key
	 * was equal to no_entry_value() - otherwise returns the old value
	 */
	public int put(final byte key, final int value);

	/**
	 * removes the key from the map
	 * returns no_entry_value()) if the key was not in the map,
	 * or if the value associated with the key was equal to no_entry_value() - otherwise returns the old value
	 */
	public int remove(final byte key);

	/**
	 * Every entry of the given map is put into this one.
	 */
	public void putAll(final ByteIntMap map);

	public void clear();

	/**
	 * returns an object shallow-copy of all keys in the map
	 */
	public ByteList cloneKeys();

	/**
	 * returns an object shallow-copy of all values in the map
	 */
	public IntList cloneValues();

	/**
	 * returns an iterator of the <key,value> pairs of the map
	 */
	public ByteIntIterator iterator();

	/**
	 * walks through the map and applies the walk() function with the <key,value> arguments
	 * walking continues unless walk() returns false in which case stops and returns false
	 * @param walker
	 * @return true if walked all map till end, otherwise false (meaning walk was stopped)
	 */
	public boolean foreach(final ByteIntWalker walker);

}
