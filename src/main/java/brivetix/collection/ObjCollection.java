package brivetix.collection;

/**
 * ObjCollection interface, defines a group of objects, known as its elements.
 * Provides several methods to operate on non-primitive objects.
 *
 * @param <T> the type of the elements
 */
public interface ObjCollection<T>
{
    /**
     * Returns the number of elements in this collection.
     * @return the number of elements in this collection
     */
	public int size();
	
	/**
	 * Returns <tt>true</tt> if this collection contains no elements.
	 */
	public boolean isEmpty();
	
	/**
	 * Copies the elements of this collection into the specified array, up to its length, and returns it.
	 */
	public T[] toArray(T[] t);

    /**
     * Returns an array containing all the elements of this collection.
     */
    public Object[] toArray();

	
	/**
	 * Ensures that this collection contains the specified element.
	 * @return <tt>true</tt> if this collection changed as a result of the call.
	 */
	public boolean add(T t);

    /**
     * Removes a single instance of the specified element from this collection, if it is present.
     */
    public boolean remove(T t);

    /**
     * Returns <tt>true</tt> if this collection contains the specified element.
     */
    public boolean contains(T t);

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements in the specified collection.
     */
    public boolean containsAll(ObjCollection<T> c);

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements in the specified array.
     */
    public boolean containsAll(T[] a);

    /**
     * Adds all of the elements in the specified collection to this collection (optional operation).
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean addAll(ObjCollection<T> c);

    /**
     * Adds all of the elements in the specified array to this collection (optional operation).
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean addAll(T[] a);

    /**
     * Retains only the elements in this collection that are contained in the specified collection (optional operation).
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean retainAll(ObjCollection<T> c);

    /**
     * Retains only the elements in this collection that are contained in the specified array (optional operation).
     * @return <tt>true</tt> if this collection changed as a result.
     */
    public boolean retainAll(T[] array);

    /**
     * Removes all of this collection's elements that are also contained in the specified collection (optional operation).
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean removeAll(ObjCollection<T> c);

    /**
     * Removes all this collection's elements that are also contained in the specified array (optional operation).
     * @return <tt>true</tt> if this collection changed as a result.
     */
    public boolean removeAll(T[] a);

    /**
     * Removes all of the elements from this collection (optional operation).
     */
    public void clear();

    /**
     * execute walk method of {@link ObjWalker} on all the elements of this collection
     * @return <tt>true</tt> if every element's walk method return <tt>true</tt>
     */
    public boolean foreach(ObjWalker<T> t);

    /**
     * Return an {@link ObjIterator} over the elements in this collection.
     */
    public ObjIterator<T> iterator();
}
