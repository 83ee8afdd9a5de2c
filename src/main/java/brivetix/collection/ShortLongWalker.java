/*
 * Per-entry callback; ShortLongHashMap.foreach stops once walk returns false.
 */
package brivetix.collection;

public interface ShortLongWalker
{
	public boolean walk(short key, long value);
}
