/*
 * Callback that receives one byte per call and returns a boolean.
 */
package brivetix.collection;

public interface ByteWalker {
	
	public boolean walk(byte value);
}
