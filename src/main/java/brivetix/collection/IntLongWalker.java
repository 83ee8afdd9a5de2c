/*
 * Callback for foreach, called once per key and value; IntLongHashMap stops walking when it
 * returns false.
 */
package brivetix.collection;

public interface IntLongWalker
{
	public boolean walk(int key, long value);
}
