/*
 * Callback for foreach; returning false stops the walk and makes foreach return false.
 */
package brivetix.collection;

public interface LongShortWalker {

  boolean walk(long key, short value);

}
