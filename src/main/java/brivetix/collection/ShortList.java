/*
 * Declares a growable, index-addressed list of short values on top of ShortCollection, adding
 * capacity control, positional insertion and removal, in-place reordering, searching and bulk
 * filling. Range methods take a fromIndex and toIndex pair, while add and insert with an array
 * take an offset and a length into that array. shuffle draws from a caller-supplied Random.
 */
package brivetix.collection;

import java.util.Random;

public interface ShortList
extends ShortCollection
{
	public void trimToSize();

	public void ensureCapacity(int minCapacity);

	public void add(short values[], int offset, int length);

	public void insert(int index, short value);

	public void insert(int index, short values[]);

	public void insert(int index, short values[], int offset, int length);

	public short get(int index);

	public short set(int index, short value);

	public short removeAt(int index);

	public void remove(int fromIndex, int toIndex);

	public void reverse();

	public void reverse(int fromIndex, int toIndex);

	public void shuffle(Random rand);

	public boolean removeAll(short value);

	public short[] toArray(int fromIndex, int toIndex);

	public void sort();

	public void sort(int fromIndex, int toIndex);

	public void fill(short value);

	public void fill(int fromIndex, int toIndex, short value);

	public int binarySearch(short key);

	public int binarySearch(short key, int fromIndex, int toIndex);

	public int indexOf(short value);

	public int indexOf(int fromIndex, short value);

	public int lastIndexOf(short value);

	public int lastIndexOf(int fromIndex, short value);

	public boolean contains(short value);

	public short max();

	public short min();

	public void rotate(int distance);

	public void swap(int i, int j);
}
