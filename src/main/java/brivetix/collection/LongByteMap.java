package brivetix.collection;

public interface LongByteMap {
  int size();
  boolean isEmpty();

  /** returns a constant that cannot be a value */
  byte no_entry_value();

  boolean containsKey(long k);
  boolean containsValue(byte v);

  /**
   * LongByteHashMap returns no_entry_value() for a missing key. containsKey separates that case
   * from a stored equal value.
   */
  byte get(long k);

  /**
   * @param otherwise value to return if nothing is found 
   */
  byte get(long k, byte otherwise);

  /**
   * insert a new entry in the collection; returns the previous value,
   * or <tt>no_entry_value()</tt> if there was none
   */
  byte put(long k, byte v);

  byte remove(long k);
  void putAll(LongByteMap m);

  void clear();

  LongList cloneKeys();
  ByteList cloneValues();
  
  LongByteIterator iterator();
  
  /**
   *
   * @return false if it was interrupted and did not finish work
   */
  boolean foreach(LongByteWalker walker);
}
