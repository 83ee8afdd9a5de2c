/*
 * Iterator over byte keys paired with values, read through key() and value().
 */
package brivetix.collection;

public interface ByteObjIterator<V> extends Iterator {
	public abstract byte key();
	public abstract V value();
}
