/*
 * LongLongHashMap.foreach stops and returns false once walk returns false.
 */
package brivetix.collection;

public interface LongLongWalker {
	public boolean walk(long key, long value);
}
