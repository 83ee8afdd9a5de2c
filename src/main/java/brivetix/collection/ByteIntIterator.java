/*
 * Iterator over byte-keyed int entries, exposing current key and value.
 */
package brivetix.collection;

public interface ByteIntIterator extends Iterator {

    byte key();

    int value();
}
