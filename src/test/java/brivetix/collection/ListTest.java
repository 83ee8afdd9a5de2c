/*
 * Checks the growable array lists for byte, short, int, long and object values by building,
 * changing, searching, sorting, rotating and walking them, comparing toArray after each step. The
 * cases fix several conventions. The second argument of a range remove is a count, reverse leaves
 * its end index out, and binarySearch gives minus the insertion point minus one for a missing
 * value. An iterator must not skip a value after it removes one. Other cases cover the exceptions
 * on bad input, adding a list to itself, and that only a real change invalidates an open iterator.
 */
package brivetix.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ConcurrentModificationException;
import java.util.Random;

import org.junit.Test;

/**
 * The growable lists, each used as a caller would: build, change, search, reorder and walk.
 */
public class ListTest {

    @Test
    public void byteArrayList() {
        ByteArrayList source = new ByteArrayList();
        source.addAll(new byte[] { 5, 1, 4 });
        ByteArrayList list = new ByteArrayList(source);
        list.add((byte) 2);
        // After add the list is 5, 1, 4, 2; inserting 9 at index 1 gives 5, 9, 1, 4, 2.
        list.insert(1, (byte) 9);
        // removeAt returns the removed value, 5.
        assertEquals(5, list.removeAt(0));
        list.insert(0, (byte) 7);
        // set returns the value it replaced.
        assertEquals(9, list.set(1, (byte) 3));
        assertArrayEquals(new byte[] { 7, 3, 1, 4, 2 }, list.toArray());
        assertEquals(7, list.max());
        assertEquals(1, list.min());
        assertEquals(3, list.indexOf((byte) 4));
        list.sort();
        // Sorted, the list is 1, 2, 3, 4, 7, with 4 at index 3.
        assertEquals(3, list.binarySearch((byte) 4));
        // 5 would go at index 4, so the result is -(4) - 1 = -5.
        assertEquals(-5, list.binarySearch((byte) 5));
        // rotate(1) moves the last value to the front, giving 7, 1, 2, 3, 4; reverse(1, 4) turns
        // indexes 1 to 3 into 3, 2, 1; swap(0, 4) then exchanges 7 and 4.
        list.rotate(1);
        list.reverse(1, 4);
        list.swap(0, 4);
        assertArrayEquals(new byte[] { 4, 3, 2, 1, 7 }, list.toArray());
        // Removes two values from index 1, the 3 and the 2.
        list.remove(1, 2);
        assertArrayEquals(new byte[] { 4, 1, 7 }, list.toArray());
        ByteIterator it = list.iterator();
        int visited = 0;
        while (it.next()) {
            visited++;
            // Removing 1 through the iterator must not skip 7, so three values are visited.
            if (it.value() == 1) it.remove();
        }
        assertEquals(3, visited);
        assertArrayEquals(new byte[] { 4, 7 }, list.toArray());
    }

    @Test
    public void shortArrayList() {
        ShortArraySet source = new ShortArraySet();
        source.add((short) 30);
        source.add((short) 10);
        source.add((short) 20);
        // The list copies the set in its insertion order.
        ShortArrayList list = new ShortArrayList(source);
        assertArrayEquals(new short[] { 30, 10, 20 }, list.toArray());
        // Inserting at index 3, the end, appends 10 and 40.
        list.insert(3, new short[] { 10, 40 });
        // removeAll of a single value removes both 10s.
        assertTrue(list.removeAll((short) 10));
        assertArrayEquals(new short[] { 30, 20, 40 }, list.toArray());
        assertFalse(list.containsAll(source.toArray()));
        list.sort();
        assertEquals(1, list.binarySearch((short) 30));
        // The first two values become 5.
        list.fill(0, 2, (short) 5);
        assertArrayEquals(new short[] { 5, 5, 40 }, list.toArray());
        assertEquals(1, list.lastIndexOf((short) 5));
        // fill overwrote 30, so indexOf returns -1.
        assertEquals(-1, list.indexOf((short) 30));
        // rotate(-1) moves the first value to the end, so 5, 5, 40 becomes 5, 40, 5.
        list.rotate(-1);
        assertArrayEquals(new short[] { 5, 40, 5 }, list.toArray());
        final int[] sum = { 0 };
        assertTrue(list.foreach(new ShortWalker() {
            public boolean walk(short value) {
                sum[0] += value;
                return true;
            }
        }));
        // 5 + 40 + 5 = 50.
        assertEquals(50, sum[0]);
    }

    @Test
    public void reverseOfARangeLeavesItsEndIndexOut() {
        ShortArrayList shorts = new ShortArrayList(3);
        shorts.addAll(new short[] { 1, 2, 3 });
        // Only indexes 0 and 1 are reversed.
        shorts.reverse(0, 2);
        assertArrayEquals(new short[] { 2, 1, 3 }, shorts.toArray());
        shorts.reverse(0, 3);
        assertArrayEquals(new short[] { 3, 1, 2 }, shorts.toArray());
        LongArrayList longs = new LongArrayList();
        longs.addAll(new long[] { 1, 2, 3 });
        longs.reverse(0, 3);
        assertArrayEquals(new long[] { 3, 2, 1 }, longs.toArray());
    }

    @Test
    public void errorPathsAndIteratorRules() {
        IntArrayList list = new IntArrayList();
        list.addAll(new int[] { 1, 2, 3 });
        try {
            // Index 3 is one past the last of three values.
            list.get(3);
            fail("index past the end");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            // A range of zero values is rejected.
            list.remove(0, 0);
            fail("empty range");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty list has no maximum.
            new IntArrayList().max();
            fail("max of an empty list");
        } catch (IllegalStateException expected) {
        }
        IntIterator it = list.iterator();
        try {
            // remove needs a prior call to next.
            it.remove();
            fail("remove before next");
        } catch (IllegalStateException expected) {
        }
        // A walk that changes nothing must leave the open iterator usable.
        list.foreach(new IntWalker() {
            public boolean walk(int key) {
                return true;
            }
        });
        assertTrue(it.next());
        it = list.iterator();
        assertTrue(it.next());
        // Removing the first value, 1, leaves the iterator where the next step yields 2.
        it.remove();
        assertTrue(it.next());
        assertEquals(2, it.value());
    }

    @Test
    public void addAllOfTheListItselfAppendsItOnce() {
        ByteArrayList bytes = new ByteArrayList();
        bytes.addAll(new byte[] { 1, 2 });
        // Adding the list to itself appends one copy of its two values, so it ends with four.
        assertTrue(bytes.addAll(bytes));
        assertArrayEquals(new byte[] { 1, 2, 1, 2 }, bytes.toArray());
        ShortArrayList shorts = new ShortArrayList();
        shorts.addAll(new short[] { 1, 2 });
        assertTrue(shorts.addAll(shorts));
        assertArrayEquals(new short[] { 1, 2, 1, 2 }, shorts.toArray());
        IntArrayList ints = new IntArrayList();
        ints.addAll(new int[] { 1, 2 });
        assertTrue(ints.addAll(ints));
        assertArrayEquals(new int[] { 1, 2, 1, 2 }, ints.toArray());
        LongArrayList longs = new LongArrayList();
        longs.addAll(new long[] { 1, 2 });
        assertTrue(longs.addAll(longs));
        assertArrayEquals(new long[] { 1, 2, 1, 2 }, longs.toArray());
        ObjArrayList<String> strings = new ObjArrayList<String>();
        strings.addAll(new String[] { "a", "b" });
        assertTrue(strings.addAll(strings));
        assertArrayEquals(new Object[] { "a", "b", "a", "b" }, strings.toArray());
    }

    @Test
    public void aReadOnlyWalkLeavesOpenIteratorsWorking() {
        ByteArrayList bytes = new ByteArrayList();
        bytes.addAll(new byte[] { 1, 2 });
        ByteIterator byteIt = bytes.iterator();
        // containsAll of the list itself only reads it, so the iterator made before the call must
        // still step.
        assertTrue(bytes.containsAll(bytes));
        assertTrue(byteIt.next());
        ShortArrayList shorts = new ShortArrayList();
        shorts.addAll(new short[] { 1, 2 });
        ShortIterator shortIt = shorts.iterator();
        assertTrue(shorts.containsAll(shorts));
        assertTrue(shortIt.next());
        LongArrayList longs = new LongArrayList();
        longs.addAll(new long[] { 1, 2 });
        LongIterator longIt = longs.iterator();
        assertTrue(longs.containsAll(longs));
        assertTrue(longIt.next());
        ObjArrayList<String> strings = new ObjArrayList<String>();
        strings.addAll(new String[] { "a", "b" });
        ObjIterator<String> stringIt = strings.iterator();
        assertTrue(strings.containsAll(strings));
        assertTrue(stringIt.next());
    }

    @Test
    public void bulkOperationsTakeAnUnsortedArray() {
        ByteArrayList bytes = new ByteArrayList();
        bytes.addAll(new byte[] { 1, 3, 5, 7 });
        // The argument is unsorted, yet 1, 3 and 5 are all kept, in the list's own order.
        assertTrue(bytes.retainAll(new byte[] { 5, 1, 3 }));
        assertArrayEquals(new byte[] { 1, 3, 5 }, bytes.toArray());
        assertTrue(bytes.removeAll(new byte[] { 5, 1, 3 }));
        assertTrue(bytes.isEmpty());
        ShortArrayList shorts = new ShortArrayList();
        shorts.addAll(new short[] { 1, 3, 5, 7 });
        assertTrue(shorts.retainAll(new short[] { 5, 1, 3 }));
        assertArrayEquals(new short[] { 1, 3, 5 }, shorts.toArray());
        assertTrue(shorts.removeAll(new short[] { 5, 1, 3 }));
        assertTrue(shorts.isEmpty());
        IntArrayList ints = new IntArrayList();
        ints.addAll(new int[] { 1, 3, 5, 7 });
        assertTrue(ints.retainAll(new int[] { 5, 1, 3 }));
        assertArrayEquals(new int[] { 1, 3, 5 }, ints.toArray());
        assertTrue(ints.removeAll(new int[] { 5, 1, 3 }));
        assertTrue(ints.isEmpty());
        LongArrayList longs = new LongArrayList();
        longs.addAll(new long[] { 1, 3, 5, 7 });
        assertTrue(longs.retainAll(new long[] { 5, 1, 3 }));
        assertArrayEquals(new long[] { 1, 3, 5 }, longs.toArray());
        assertTrue(longs.removeAll(new long[] { 5, 1, 3 }));
        assertTrue(longs.isEmpty());
        Object a = new Object(), b = new Object(), c = new Object();
        ObjArrayList<Object> objects = new ObjArrayList<Object>();
        objects.addAll(new Object[] { a, b, c });
        // Plain Objects match only themselves; a and c stay in list order.
        assertTrue(objects.retainAll(new Object[] { c, a }));
        assertArrayEquals(new Object[] { a, c }, objects.toArray());
        assertTrue(objects.removeAll(new Object[] { c, a }));
        assertTrue(objects.isEmpty());
    }

    @Test
    public void intArrayList() {
        // Room for two values at first, so adding five grows the array.
        IntArrayList list = new IntArrayList(2);
        list.addAll(new int[] { 8, 3, 6, 3, 1 });
        // The list is 8, 3, 6, 3, 1; the last 3 is at index 3.
        assertEquals(3, list.lastIndexOf(3));
        // The first 3 at or after index 2 is at index 3.
        assertEquals(3, list.indexOf(2, 3));
        // Repeats of a kept value stay: 6 goes and both 3s remain.
        assertTrue(list.retainAll(new int[] { 1, 3, 8 }));
        assertArrayEquals(new int[] { 8, 3, 3, 1 }, list.toArray());
        list.insert(0, new int[] { 2, 2 });
        // Inserting 2, 2 at the front and then removing one value at index 0 leaves a single
        // leading 2.
        list.remove(0, 1);
        assertArrayEquals(new int[] { 2, 8, 3, 3, 1 }, list.toArray());
        // Only indexes 1 to 4 are sorted; the 2 at index 0 stays.
        list.sort(1, 5);
        assertArrayEquals(new int[] { 2, 1, 3, 3, 8 }, list.toArray());
        // The search covers indexes 1 to 4, where 8 is at index 4.
        assertEquals(4, list.binarySearch(8, 1, 5));
        list.reverse();
        // Reversed, the list is 8, 3, 3, 1, 2; the two values from index 2 are 3 and 1.
        assertArrayEquals(new int[] { 3, 1 }, list.toArray(2, 2));
        // A seeded Random makes the shuffle repeatable, and sorting afterwards restores a known
        // order.
        list.shuffle(new Random(7));
        list.sort();
        assertArrayEquals(new int[] { 1, 2, 3, 3, 8 }, list.toArray());
        IntArrayList copy = new IntArrayList(list);
        // The set made from the list drops the repeated 3, yet removeAll still removes every
        // occurrence of 1, 2, 3 and 8, both 3s included.
        assertTrue(copy.removeAll(new IntArrayList(new IntArraySet(list))));
        assertTrue(copy.isEmpty());
    }

    @Test
    public void longArrayList() {
        LongArrayList list = new LongArrayList();
        // Adds three values from offset 1 of the array: 9, 7, 5.
        list.add(new long[] { 0, 9, 7, 5, 0 }, 1, 3);
        // Inserting at index 1 gives 9, 1L << 40, 7, 5.
        list.insert(1, 1L << 40);
        // max must report 1L << 40 whole, a value past the int range; min is 5.
        assertEquals(1L << 40, list.max());
        assertEquals(5, list.min());
        assertEquals(9, list.removeAt(0));
        assertArrayEquals(new long[] { 1L << 40, 7, 5 }, list.toArray());
        // fill with one argument overwrites every value.
        list.fill(4);
        list.set(2, 6);
        list.swap(0, 2);
        // set gives 4, 4, 6 and the swap turns it into 6, 4, 4.
        assertArrayEquals(new long[] { 6, 4, 4 }, list.toArray());
        // The last 4 is at index 2.
        assertEquals(2, list.lastIndexOf(1, 4));
        list.trimToSize();
        // After trimToSize this add must grow the array again.
        list.add(3);
        assertTrue(list.removeAll(new long[] { 4 }));
        // Both 4s go, leaving 6 and 3.
        assertArrayEquals(new long[] { 6, 3 }, list.toArray());
        LongIterator it = list.iterator();
        assertTrue(it.next());
        // The iterator removes 6, then yields 3 and ends.
        it.remove();
        assertTrue(it.next());
        assertEquals(3, it.value());
        assertFalse(it.next());
        assertArrayEquals(new long[] { 3 }, list.toArray());
    }

    @Test
    public void objArrayList() {
        ObjArrayList<String> list = new ObjArrayList<String>();
        list.addAll(new String[] { "pear", "fig", "apple", "kiwi", "plum", "lime", "date", "sloe" });
        // Sorting without a comparator uses the natural String order.
        list.sort();
        assertArrayEquals(new Object[] { "apple", "date", "fig", "kiwi", "lime", "pear", "plum", "sloe" },
                list.toArray());
        // kiwi is fourth in the sorted list.
        assertEquals(3, list.binarySearch("kiwi"));
        // acai would go first, at insertion point 0, so the result is -(0) - 1 = -1.
        assertEquals(-1, list.binarySearch("acai"));
        // Orders by length only; the expected result keeps the alphabetical order among the
        // four-letter words, so the sort must be stable.
        list.sort(new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return a.length() - b.length();
            }
        });
        assertArrayEquals(new Object[] { "fig", "date", "kiwi", "lime", "pear", "plum", "sloe", "apple" },
                list.toArray());
        // max uses the natural String order, not the length comparator, and sloe is last
        // alphabetically.
        assertEquals("sloe", list.max());
        assertEquals("fig", list.removeAt(0));
        // Removes three values from index 2: lime, pear and plum.
        list.remove(2, 3);
        assertArrayEquals(new Object[] { "date", "kiwi", "sloe", "apple" }, list.toArray());
        assertTrue(list.remove("kiwi"));
        list.insert(0, "yam");
        // An equal but distinct String is found, so indexOf uses equals.
        assertEquals(1, list.indexOf(new String("date")));
        ObjArrayList<String> copy = new ObjArrayList<String>(list);
        // The copy is yam, date, sloe, apple; retainAll keeps sloe and apple in the list's order,
        // not the argument's.
        assertTrue(copy.retainAll(new String[] { "apple", "sloe" }));
        assertArrayEquals(new Object[] { "sloe", "apple" }, copy.toArray());
        ObjIterator<String> it = list.iterator();
        // Adding after the iterator was made is a change, so its next call must throw
        // ConcurrentModificationException.
        list.add("oak");
        try {
            it.next();
            fail("the list changed under its iterator");
        } catch (ConcurrentModificationException expected) {
        }
    }
}
