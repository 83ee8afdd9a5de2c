package brivetix.collection;

/**
 * Returning false stops the traversal, and foreach then returns false.
 */
public interface ShortByteWalker {
    /**
     * Call short value and byte argument specified in the argument iterator
     * for every time.
     * @return true if should continue going.
     */
    boolean walk(short key, byte value);
}
