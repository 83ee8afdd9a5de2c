/*
 * Per-entry callback; returning false ends LongByteHashMap.foreach early.
 */
package brivetix.collection;

public interface LongByteWalker {
  boolean walk(long key, byte value);
}
