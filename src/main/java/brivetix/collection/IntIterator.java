/*
 * Extends the package's Iterator with value(), which returns an int.
 */
package brivetix.collection;

public interface IntIterator extends Iterator {
	int value();
}
