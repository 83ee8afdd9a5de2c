package brivetix.collection;

/**
 * key() and value() are valid only after next() has returned true.
 */
public interface ShortByteIterator extends Iterator {
    /**
     * @return the candidate key when next() returns true.
     * @throw IllegalStateException if next() never called or returns false.
     */
    short key();
    // inherit next(), remove() from Iterator
    /**
     * @return the candidate value when next() returns true.
     * @throw IllegalStateException if next() never called or returns false.
     */
    byte value();
}
