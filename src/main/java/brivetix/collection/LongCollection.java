/*
 * Contract for collections of primitive longs, where each bulk operation takes either another
 * LongCollection or a long array; LongArraySet implements it as a set without duplicates.
 */
package brivetix.collection;

public interface LongCollection {
  
  int size();
  
  boolean isEmpty();

  long[] toArray();

  boolean add(long v);

  boolean remove(long v);

  boolean contains(long v);
  boolean containsAll(LongCollection c);
  boolean containsAll(long[] c);

  boolean addAll(LongCollection c);
  boolean addAll(long[] c);

  boolean retainAll(LongCollection c);
  boolean retainAll(long[] c);
  
  boolean removeAll(LongCollection c);
  boolean removeAll(long[] c);
  
  void clear();

  boolean foreach(LongWalker walker);

  LongIterator iterator();
}
