/*
 * Set of primitive ints whose removeAll takes an int array.
 */
package brivetix.collection;

public interface IntSet extends IntCollection {

	@Override
	boolean removeAll(int[] a);
}
