/*
 * Callback that receives one long key and its int value.
 */
package brivetix.collection;

public interface LongIntWalker {
	public boolean walk(long key, int value);
}
