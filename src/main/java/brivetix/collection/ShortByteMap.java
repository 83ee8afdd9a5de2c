/*
 * Declares a map from short keys to byte values in which the byte returned by no_entry_value()
 * stands in for an absent key.
 */
package brivetix.collection;

public interface ShortByteMap {
    int size();
    boolean isEmpty();

    byte no_entry_value();

    boolean containsKey(short key);
    boolean containsValue(byte value);

    byte get(short key);
    /**
     * Returns the given fallback instead of that byte.
     */
    byte get(short key, byte defualt_val);

    byte put(short key, byte value);
    byte remove(short key);

    void putAll(ShortByteMap shortByteMap);
    void clear();

    ShortList cloneKeys();
    ByteList cloneValues();
    ShortByteIterator iterator();
    boolean foreach(ShortByteWalker walker);
}
