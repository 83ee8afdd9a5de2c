/*
 * Checks the array-backed sets for short, int, long and object values: filling them from a list, a
 * hash set or an array, then adding, removing, retaining and walking. Every assertion on toArray
 * or get expects a set to hold its values in the order they were first added. Each addAll from a
 * source with repeats must add each value only once. Two further cases check that a read-only
 * containsAll leaves an open iterator usable, and that retainAll and removeAll accept an array in
 * any order.
 */
package brivetix.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The small array sets, filled through addAll from another collection, where the set keeps one
 * copy of each value.
 */
public class ArraySetTest {

    @Test
    public void shortArraySet() {
        ShortArrayList source = new ShortArrayList();
        source.addAll(new short[] { 4, 2, 4, 9, 2 });
        ShortArraySet set = new ShortArraySet();
        set.add((short) 9);
        // The list holds 4, 2, 4, 9, 2 and only 4 and 2 are new, so the set becomes 9, 4, 2 and
        // addAll reports true because something was added.
        assertTrue(set.addAll(source));
        assertArrayEquals(new short[] { 9, 4, 2 }, set.toArray());
        // A second pass adds nothing and must return false.
        assertFalse(set.addAll(source));
        assertTrue(set.containsAll(source));
        // get(1) is the second value in insertion order, which is 4.
        assertEquals(4, set.get(1));
        assertTrue(set.remove((short) 9));
        assertFalse(set.contains((short) 9));
        // After 9 is removed the set is 4, 2; keeping only 2 drops the 4, so retainAll returns
        // true.
        assertTrue(set.retainAll(new short[] { 2 }));
        assertArrayEquals(new short[] { 2 }, set.toArray());
    }

    @Test
    public void intArraySet() {
        IntHashSet source = new IntHashSet();
        source.addAll(new int[] { 1, 2, 3 });
        // Built with room for one value, so adding four values must grow the backing array.
        IntArraySet set = new IntArraySet(1);
        set.addAll(new int[] { 3, 5, 7, 9 });
        // Only 1 and 2 from the hash set are new, so the 4 values become 6.
        assertTrue(set.addAll(source));
        assertEquals(6, set.size());
        assertTrue(set.removeAll(new int[] { 2, 7 }));
        assertEquals(4, set.size());
        assertTrue(set.containsAll(new int[] { 1, 3, 5, 9 }));
        IntIterator it = set.iterator();
        int visited = 0;
        while (it.next()) {
            visited++;
            // Removing through the iterator must not skip the value after it: all 4 of 1, 3, 5 and
            // 9 are visited and only 1 is left.
            if (it.value() > 2) it.remove();
        }
        assertEquals(4, visited);
        assertArrayEquals(new int[] { 1 }, set.toArray());
    }

    @Test
    public void longArraySet() {
        LongArrayList source = new LongArrayList();
        // 1L << 33 lies outside the int range, so the set must keep the full long; the list holds
        // it twice.
        source.addAll(new long[] { 1L << 33, 6, 1L << 33 });
        LongArraySet set = new LongArraySet();
        set.add(6);
        set.add(8);
        assertTrue(set.addAll(source));
        assertArrayEquals(new long[] { 6, 8, 1L << 33 }, set.toArray());
        // removeAt returns the value it took out, here the 8 at index 1.
        assertEquals(8, set.removeAt(1));
        assertArrayEquals(new long[] { 6, 1L << 33 }, set.toArray());
        assertTrue(set.removeAll(source));
        assertTrue(set.isEmpty());
    }

    @Test
    public void objArraySet() {
        ObjArrayList<String> source = new ObjArrayList<String>();
        source.addAll(new String[] { "b", "c", "b" });
        ObjArraySet<String> set = new ObjArraySet<String>();
        set.add("a");
        assertTrue(set.addAll(source));
        // A distinct String with the same text counts as present, so the set compares values with
        // equals.
        assertFalse(set.add(new String("c")));
        assertArrayEquals(new Object[] { "a", "b", "c" }, set.toArray());
        // The copy holds b, c, b; retaining those drops a and leaves b, c in their old order.
        assertTrue(set.retainAll(new ObjArrayList<String>(source)));
        assertArrayEquals(new Object[] { "b", "c" }, set.toArray());
        final StringBuilder seen = new StringBuilder();
        // The walker stops at the first value, so foreach returns false after seeing only b.
        assertFalse(set.foreach(new ObjWalker<String>() {
            public boolean walk(String s) {
                seen.append(s);
                return false;
            }
        }));
        assertEquals("b", seen.toString());
    }

    @Test
    public void aReadOnlyWalkLeavesOpenIteratorsWorking() {
        ShortArraySet shorts = new ShortArraySet();
        shorts.addAll(new short[] { 1, 2 });
        ShortIterator shortIt = shorts.iterator();
        // containsAll of the set itself only reads it, so the iterator made before the call must
        // still step.
        assertTrue(shorts.containsAll(shorts));
        assertTrue(shortIt.next());
        IntArraySet ints = new IntArraySet();
        ints.addAll(new int[] { 1, 2 });
        IntIterator intIt = ints.iterator();
        assertTrue(ints.containsAll(ints));
        assertTrue(intIt.next());
        LongArraySet longs = new LongArraySet();
        longs.addAll(new long[] { 1, 2 });
        LongIterator longIt = longs.iterator();
        assertTrue(longs.containsAll(longs));
        assertTrue(longIt.next());
        ObjArraySet<String> strings = new ObjArraySet<String>();
        strings.addAll(new String[] { "a", "b" });
        ObjIterator<String> stringIt = strings.iterator();
        assertTrue(strings.containsAll(strings));
        assertTrue(stringIt.next());
    }

    @Test
    public void bulkOperationsTakeAnUnsortedArray() {
        ShortArraySet shorts = new ShortArraySet();
        shorts.addAll(new short[] { 1, 3, 5, 7 });
        assertTrue(shorts.retainAll(new short[] { 5, 1, 3 }));
        assertEquals(3, shorts.size());
        assertTrue(shorts.removeAll(new short[] { 5, 1, 3 }));
        assertTrue(shorts.isEmpty());
        IntArraySet ints = new IntArraySet();
        ints.addAll(new int[] { 1, 3, 5, 7 });
        assertTrue(ints.retainAll(new int[] { 5, 1, 3 }));
        assertEquals(3, ints.size());
        assertTrue(ints.removeAll(new int[] { 5, 1, 3 }));
        assertTrue(ints.isEmpty());
        LongArraySet longs = new LongArraySet();
        longs.addAll(new long[] { 1, 3, 5, 7 });
        assertTrue(longs.retainAll(new long[] { 5, 1, 3 }));
        assertEquals(3, longs.size());
        assertTrue(longs.removeAll(new long[] { 5, 1, 3 }));
        assertTrue(longs.isEmpty());
        // Plain Objects are equal only to themselves, so these checks rest on identity.
        Object a = new Object(), b = new Object(), c = new Object();
        ObjArraySet<Object> objects = new ObjArraySet<Object>();
        objects.addAll(new Object[] { a, b, c });
        assertTrue(objects.retainAll(new Object[] { c, a }));
        assertFalse(objects.contains(b));
        assertTrue(objects.removeAll(new Object[] { c, a }));
        assertTrue(objects.isEmpty());
    }
}
