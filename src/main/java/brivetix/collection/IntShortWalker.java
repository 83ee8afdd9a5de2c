/*
 * Callback given each key and value; returning false stops foreach early.
 */
package brivetix.collection;

public interface IntShortWalker
{
	public boolean walk(int key, short value);
}
