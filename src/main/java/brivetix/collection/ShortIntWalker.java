/*
 * Callback that receives one short key and its int value, and returns a boolean.
 */
package brivetix.collection;

public interface ShortIntWalker
{
	public boolean walk(short key, int value);
}
