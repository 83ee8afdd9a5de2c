/*
 * Declares an indexed list of primitive long values on top of LongCollection, with bulk insert and
 * removal by offset and length, in-place reordering (reverse, shuffle, sort, rotate, swap), fill,
 * searches by value and min/max.
 */
package brivetix.collection;

import java.util.Random;

/**
 * LongLongHashMap.cloneKeys and cloneValues return a LongArrayList of this type, presized to the
 * map's size and filled one entry at a time.
 */
public interface LongList extends LongCollection {
	public void trimToSize();
	public void ensureCapacity(int min);

	public void add(long[] a, int a_offset, int a_size);
	public void insert(int index, long value);
	public void insert(int index, long[] a);
	public void insert(int index, long[] a, int a_offset, int a_size);
	
	public long get(int index); 
	public long set(int index, long value);
	public long removeAt(int index);
	public void remove(int offset, int len);

	public void reverse(); 
	public void reverse(int offset, int len);
	public void shuffle(Random rand);
	public boolean removeAll(long value);
	public long[] toArray(int offset, int len);

	public void sort();
	public void sort(int offset, int len);
	public void fill(long value);
	public void fill(int offset, int len, long value);
	
	public int binarySearch(long value);
	public int binarySearch(long value, int offset, int len);
	public int indexOf(long value);
	public int indexOf(int offset, long value);
	public int lastIndexOf(long value);
	public int lastIndexOf(int offset, long value);
		
	public boolean contains(long value);
	
	public long max();
	public long min();
	public void rotate(int distance);
	public void swap(int offset1, int offset2);

}
