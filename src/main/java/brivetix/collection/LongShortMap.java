/*
 * Contract for a map from long keys to short values. no_entry_value reports the value that stands
 * for an absent key.
 */
package brivetix.collection;

public interface LongShortMap {

  int size();

  boolean isEmpty();

  short no_entry_value();

  boolean containsKey(long key);

  boolean containsValue(short value);

  short get(long key);

  short get(long key, short missing);

  short put(long key, short value);

  short remove(long key);

  void putAll(LongShortMap m);

  void clear();

  LongList cloneKeys();

  ShortList cloneValues();

  LongShortIterator iterator();

  boolean foreach(LongShortWalker pw);

}
