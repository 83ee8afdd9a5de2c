/*
 * Cursor over byte-to-short entries that adds reads of the current key and value.
 */
package brivetix.collection;

public interface ByteShortIterator extends Iterator {
	byte key();
	short value();
}
