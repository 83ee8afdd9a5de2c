/*
 * Cursor over int-to-short entries: after next returns true, key and value read the current entry.
 */
package brivetix.collection;

public interface IntShortIterator extends Iterator
{
	int key();
	short value();
}
