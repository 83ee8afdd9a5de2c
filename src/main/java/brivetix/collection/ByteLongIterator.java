/*
 * Cursor over byte-to-long map entries; key() and value() read the current entry.
 */
package brivetix.collection;

public interface ByteLongIterator extends Iterator {
	public byte key();
	public long value();
}
