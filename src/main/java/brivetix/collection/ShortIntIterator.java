/*
 * Extends Iterator with key() and value() reads for short-to-int map entries.
 */
package brivetix.collection;

public interface ShortIntIterator extends Iterator {

    short key();
    int value();
}
