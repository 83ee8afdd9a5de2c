package brivetix.collection;

/**
 * walking through a collection such as a map
 */
public interface ByteLongWalker {
	/**
	 * Return false to stop the walk; foreach then returns false too.
	 */
	public boolean walk(final byte key, final long value);
}
