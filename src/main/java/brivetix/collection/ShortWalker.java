package brivetix.collection;

/**
 * Single-value callback; returning false stops the walk.
 */
public interface ShortWalker {
	public boolean walk(short value);
}
