/*
 * Cursor over int-to-long entries; key and value read the entry that the last successful next
 * selected.
 */
package brivetix.collection;

public interface IntLongIterator extends Iterator{
	int key();
	long value();
}
