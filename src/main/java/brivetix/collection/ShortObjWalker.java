package brivetix.collection;

/**
 * foreach passes each entry's key first and its value second.
 */
public interface ShortObjWalker<T> {
  // called per entry; returns true to continue walking or false to stop
	public boolean walk(short key, T value);
}
