/*
 * Callback that takes one int key and answers with a boolean.
 */
package brivetix.collection;

public interface IntWalker 
{
	public boolean walk(int key);
}
