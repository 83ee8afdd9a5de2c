/*
 * Set of objects that redeclares array removeAll from ObjCollection.
 */
package brivetix.collection;

public interface ObjSet<T> extends ObjCollection<T>
{
	public boolean removeAll(T[] c);
}
