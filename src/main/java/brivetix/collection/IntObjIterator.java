/*
 * Iterator over int-keyed entries exposing the current key and value.
 */
package brivetix.collection;

public interface IntObjIterator<V> extends Iterator {
	int key();
	V value();
}
