/*
 * Set of primitive shorts that adds a bulk removal of keys from an array.
 */
package brivetix.collection;

public interface ShortSet extends ShortCollection
{
	boolean removeAll (short[] c);
}
