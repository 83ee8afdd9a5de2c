/*
 * Adds key() and value() accessors for an Iterator's current entry.
 */
package brivetix.collection;

public interface LongByteIterator extends Iterator {
  long key();

  byte value();
}
