/*
 * Declares a collection of primitive short values whose bulk operations accept either another
 * collection or a raw short array, with walker or iterator traversal.
 */
package brivetix.collection;

public interface ShortCollection {

    // methods similar to java.util.Collection

    int size();

    boolean isEmpty();

    short[] toArray();

    /**
     * Returns whether the collection changed, so ShortArraySet yields false for a value already
     * present.
     */
    boolean add(short elem);

    boolean remove(short elem);

    boolean contains(short elem);

    boolean containsAll(ShortCollection set);

    boolean containsAll(short[] array);

    boolean addAll(ShortCollection set);

    boolean addAll(short[] array);

    boolean retainAll(ShortCollection set);

    boolean retainAll(short[] array);

    boolean removeAll(ShortCollection set);

    boolean removeAll(short[] array);

    void clear();

    // methods to support efficient traversal
    boolean foreach(ShortWalker walker);

    ShortIterator iterator();
}
