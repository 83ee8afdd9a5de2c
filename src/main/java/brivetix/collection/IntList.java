/*
 * Declares a growable list of primitive ints on top of IntCollection. It adds index-based access,
 * insertion and removal, range operations, reversal, rotation and shuffling, sorting with binary
 * search, and searches for values and extremes. Capacity can be reserved ahead of time or trimmed.
 */
package brivetix.collection;

import java.util.Random;

public interface IntList extends IntCollection {
	void trimToSize();
	void ensureCapacity(int minCapacity);
	void add(int[] a, int offset, int length);
	void insert(int index, int element);
	void insert(int index, int[] a);
	void insert(int index, int[] a, int offset, int length);
	int get(int index);
	int set(int index, int o);
	int removeAt(int index);
	void remove(int fromIndex, int toIndex);
	void reverse();
	void reverse(int from, int to);
	void shuffle(Random rnd);
	boolean removeAll(int o);
	int[] toArray(int offset, int length);
	void sort();
	void sort(int left, int right);
	void fill(int o);
	void fill(int fromIndex, int toIndex, int o);
	int binarySearch(int key);
	int binarySearch(int key, int fromIndex, int toIndex);
	int indexOf(int o);
	int indexOf(int index, int o);
	int lastIndexOf(int o);
	int lastIndexOf(int index, int o);
	/**
	 * contains is redeclared here with the signature it already has in IntCollection.
	 */
	@Override
	boolean contains(int o);
	int max();
	int min();
	void rotate(int positions);
	void swap(int i, int j);
}
