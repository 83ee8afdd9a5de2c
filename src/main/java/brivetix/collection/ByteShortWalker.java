/*
 * Per-entry callback for foreach; returning false ends the walk early.
 */
package brivetix.collection;

public interface ByteShortWalker {
	
	public boolean walk(byte key, short value);
}
