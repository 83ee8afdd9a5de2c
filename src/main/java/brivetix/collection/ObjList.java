package brivetix.collection;

import java.util.Comparator;
import java.util.Random;

/**
 * An ordered collection of objects.
 * @param <T> the type of the elements
 */
public interface ObjList<T> extends ObjCollection<T>
{
	/**
	 * Trims the capacity of this list to be the list's current size
	 */
	public void trimToSize();
	
	/**
     * Increases the capacity of this list, if necessary, to ensure that it can hold at least the number of elements specified by the minimum
     * capacity argument.
     */
	public void ensureCapacity(int minCapacity);
	
	/**
     * Get all the elements from the given <code>array</code>, start at offset, and take <code>len</code> elements
     */
	public void add(T[] t, int off, int len);
	
	/**
	 * Insert the specified element at <code>index</code>.
	 */
	public void insert(int index, T t);
	
	/**
	 * Same as <code>insert(int, Object)</code>, but Insert all the elements from array
	 */
	public void insert(int index, T[] t); 
	
	/**
	 * Same as <code>insert(int, Object[])</code>, but take elements from array from offset and len elements
	 */
	public void insert(int index, T[] t, int off, int len);
	
	/**
	 * Get the element at <code>index</code>.
	 */
	public T get(int index);
	
	/**
	 * Set the element's value at index
	 * @return the element that originally at the index
	 */
	public T set(int index, T t);
	
	/**
	 * Remove the element at <code>index</code>
	 * @return the element that has been removed
	 */
	public T removeAt(int index);
	
	/**
	 * Removes from this list all of the elements whose index is between fromIndex, inclusive, and toIndex, exclusive.
	 */
	public void remove(int fromIndex, int toIndex);
	
	/**
	 * Reverses the order of the elements in this list.
	 */
	public void reverse();
	
	/**
     * Reverses the order of the range of elements in this list specified by the given fromIndex (inclusive) and toIndex(exclusive)
     */
	public void reverse(int fromIndex, int toIndex);
	
	/**
     * Randomly permute the elements in the list using the specified source of randomness.
     */
	public void shuffle(Random rand);
	
	/**
	 * Removes all elements equal to <code>t</code> from this list
	 */
	public boolean removeAll(T t);
	
	/**
	 * Returns an array of this list's elements in the range specified by the
	 * fromIndex inclusive and toIndex exclusive.
	 */
	public Object[] toArray(int fromIndex, int toIndex);
	
	/**
	 * Sort the elements of this list
	 */
	public void sort();
	
	/**
	 * Sort the specified closed open range of elements of this list
	 */
	public void sort(int fromIndex, int toIndex);
	
	/**
	 * Sort the element use the specified comparator
	 */
	public void sort(Comparator<? super T> c);
	
	/**
	 * Sort the specified closed open range use the specified comparator
	 */
	public void sort(int fromIndex, int toIndex, Comparator<? super T> c);
	
	/**
     * Assigns the specified Object reference to each element of this list.
     */
	public void fill(T t);
	
	/**
     * Assigns the specified Object reference to each element of the specified range of this list.
     */
	public void fill(int fromIndex, int toIndex, T t);
	
	/**
     * Searches this list using the binary search algorithm.
     */
    public int binarySearch(T key);
    
    /**
     * Searches the specified range of this list using the binary search algorithm.	
     * @param fromIndex the index of the first element (inclusive) to be searched
     * @param toIndex the index of the last element (exclusive) to be searched
     */
    public int binarySearch(T key, int fromIndex, int toIndex);
    
    /**
     * Returns the index of the first occurrence of the specified element in this list, or -1 if this list does not contain the element
     */
    public int indexOf(T t);
    
    /**
     * Returns the index of the first occurrence of the specified element in this list, or -1 if this list does not contain the element
     * @param begin search from the given index of this list to find the first position
     */
    public int indexOf(int begin, T t);
    
    /**
     * Returns the index of the last occurrence of the specified element in this list, or -1 if this list does not contain the element
     */
    public int lastIndexOf(T t);
    
    /**
     * Returns the index of the last occurrence of the specified element in this list, or -1 if this list does not contain the element
     * @param end search from the given index of this list to find the head element's position
     */
    public int lastIndexOf(int end, T t);
    
	/**
	 * Redeclares ObjCollection.contains with the same signature. It adds no separate contract for
	 * list implementations.
	 */
	public boolean contains(T t);
	
	/**
	 * Returns the maximum element in this list.
	 */
	public T max();
	
	/**
	 * Returns the minimum element in this list.
	 */
	public T min();
	
	/**
	 * Rotate this list with the specified distance
	 * @param distance positive for rotating right, negative for rotating left.
	 */
	public void rotate(int distance);
	
	/**
	 * Swap the two elements in the specified two positions in this list.
	 */
	public void swap(int i, int j);
}
