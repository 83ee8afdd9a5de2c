/*
 * Callback that receives one long element and returns a boolean.
 */
package brivetix.collection;

public interface LongWalker {
  boolean walk(long element);
}
