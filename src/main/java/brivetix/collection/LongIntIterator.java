/*
 * Adds access to the current entry's long key and int value.
 */
package brivetix.collection;

public interface LongIntIterator extends Iterator {
    long key();
    int value();
}
