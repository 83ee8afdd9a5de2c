/*
 * Set of long keys that redeclares removeAll over a long array from LongCollection.
 */
package brivetix.collection;

public interface LongSet extends LongCollection {

	@Override
	public boolean removeAll(long[] keys);
}
