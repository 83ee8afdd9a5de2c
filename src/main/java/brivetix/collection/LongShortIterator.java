/*
 * Cursor over long-to-short entries, exposing the current key and value.
 */
package brivetix.collection;

public interface LongShortIterator extends Iterator {

  long key();

  short value();

}
