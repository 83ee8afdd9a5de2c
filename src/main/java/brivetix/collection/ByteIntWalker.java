package brivetix.collection;

/**
 * walking through a collection such as a map
 */
public interface ByteIntWalker {
	/**
	 * Return false to stop the walk; foreach then returns false too.
	 */
	public boolean walk(final byte key, final int value);
}
