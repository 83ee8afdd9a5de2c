package brivetix.collection;

/**
 * Byte counterpart of ShortCollection.
 * foreach returns true only if every walk call returned true; a walker returning false stops it
 * early.
 */
public interface ByteCollection {

    // methods similar to java.util.Collection

    int size();

    boolean isEmpty();

    byte[] toArray();

    boolean add(byte elem);

    boolean remove(byte elem);

    boolean contains(byte elem);

    boolean containsAll(ByteCollection set);

    boolean containsAll(byte[] array);

    boolean addAll(ByteCollection set);

    boolean addAll(byte[] array);

    boolean retainAll(ByteCollection set);

    boolean retainAll(byte[] array);

    boolean removeAll(ByteCollection set);

    boolean removeAll(byte[] array);

    void clear();

    // methods to support efficient traversal
    boolean foreach(ByteWalker walker);

    ByteIterator iterator();
}
