package brivetix.collection;

import java.util.Random;

/**
 * List of primitive bytes indexed from zero.
 */
public interface ByteList extends ByteCollection {

	/**
	 * trims away unused entries to save memory
	 */
	public void trimToSize();

	/**
	 * pre-allocate memory for new values if you know their number up front
	 */
	public void ensureCapacity(final int new_capacity);

	/**
	 * add an entire array to this list
	 * @param array
	 */
	public void add(final byte[] array, final int offset, final int length);

	/**
	 * adds a value at index while moving subsequent values one place to the right
	 * (that is the meaning of insert as opposed to replace-set)
	 * @param index
	 * @param value
	 */
	public void insert(final int index, final byte value);

	/**
	 * inserts the array into the list: the list will grow and the array will be positioned between
	 * the old list[index-1] value and the old list[index] value;
	 * @param index
	 * @param array
	 */
	public void insert(final int index, final byte[] array);

	/** see insert(int, array) */
	public void insert(final int index, final byte[] array, final int offset, final int length);

	/**
	 * get value at index, if the index is illegal it throws an exception
	 * @param index
	 * @return
	 */
	public byte get(final int index);

	/**
	 * replaces old value at index, thus changing the data in the set, that is why set
	 * @returns old value
	 */
	public byte set(final int index, final byte new_value);

	/**
	 * returns value at index and moves following values one place to the left
	 * (therefore array shrinks)
	 */
	public byte removeAt(final int index);

	/**
	 * @param start_index inclusive
 	 * @param end_index exclusive
	 */
	public void remove(final int start_index, final int end_index);

	/**
	 * reversese an array so that [4, 3, 1] becomes [1,3,4]
	 */
	public void reverse();

	/**
	 * Reverses only the elements from start_index inclusive to end_index exclusive.
	 */
	public void reverse(final int start_index, final int end_index);

	/**
	 * Any randomness in the new order comes only from the given generator.
	 */
	public void shuffle(final Random generator);

	/**
	 * removes all occurrences of value and returns true if anything removed
	 */
	public boolean removeAll(final byte value);

	/**
	 * return values from index to end_index exclusive
	 */
	public byte[] toArray(final int start_index, final int end_index);

	/**
	 * Sorts the whole list; sort(start_index, end_index) covers a section.
	 */
	public void sort();

	/**
	 * sort section of array from start_index (inclusive) to end_index (exclusive)
	 */
	public void sort(final int start_index, final int end_index);

	/**
	 * fill array with given value
	 */
	public void fill(final byte value);

	/**
	 * Overwrites only the elements from start_index inclusive to end_index exclusive.
	 */
	public void fill(final int start_index, final int end_index, final byte value);

	/**
	 * The list must already be sorted, otherwise the result has no meaning.
	 */
	public int binarySearch(final byte sorted_value);

	/**
	 * The searched range must itself be sorted, as for binarySearch(sorted_value).
	 */
	public int binarySearch(final byte sorted_value, final int start_index, final int end_index);

	public int indexOf(final byte value);

	/**
	 * finds first matching value starting from start_index
	 */
	public int indexOf(final int start_index, final byte value);

	/**
	 * Like indexOf, but finds the last match.
	 */
	public int lastIndexOf(final byte value);

	/**
	 * Counterpart of indexOf(start_index, value) that looks for the last match.
	 */
	public int lastIndexOf(final int start_index, final byte value);

	@Override
	public boolean contains(final byte value);

	public byte max();

	public byte min();

	/**
	 * rotate collection around by positive or negative count
	 */
	public void rotate(final int count);

	/**
	 * Exchanges the values at the two indexes; the size does not change.
	 */
	public void swap(final int index_a, final int index_b);

}
