/*
 * Callback that receives one int key and one int value per call and returns a boolean.
 */
package brivetix.collection;

public interface IntIntWalker
{
	public boolean walk(int key, int value);
}
