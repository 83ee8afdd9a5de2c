/*
 * Checks the open hash sets for byte, short, int, long and object values: copying, adding,
 * removing, retaining, clearing and walking, with enough values to outgrow a first table. Hash
 * sets keep no order, so toArray results are sorted before they are compared. Two cases remove
 * values through the iterator and still require each value to be visited once. The last case
 * checks that retainAll accepts an array in any order.
 */
package brivetix.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The hash sets, each grown past its first table so that a resize rehashes what it holds.
 */
public class HashSetTest {

    @Test
    public void byteHashSet() {
        ByteHashSet source = new ByteHashSet();
        for (int v = -10; v < 10; v++) source.add((byte) v);
        // The copy constructor must take all 20 values, -10 to 9.
        ByteHashSet set = new ByteHashSet(source);
        assertEquals(20, set.size());
        assertFalse(set.add((byte) -10));
        assertTrue(set.add((byte) 100));
        assertTrue(set.remove((byte) 0));
        assertFalse(set.contains((byte) 0));
        // After 100 is added and 0 removed, keeping -10, 0, 9 and 100 leaves three values, because
        // 0 is already gone.
        assertTrue(set.retainAll(new byte[] { -10, 0, 9, 100 }));
        byte[] values = set.toArray();
        Arrays.sort(values);
        assertArrayEquals(new byte[] { -10, 9, 100 }, values);
    }

    @Test
    public void byteHashSetIteratorRemovalVisitsEachValueOnce() {
        ByteHashSet set = new ByteHashSet();
        for (int v = 0; v < 30; v++) set.add((byte) v);
        Set<Byte> seen = new HashSet<Byte>();
        for (ByteIterator it = set.iterator(); it.next();) {
            assertTrue(seen.add(it.value()));
            // Odd values are removed as the walk goes; all 30 must still be seen once, which
            // leaves the 15 even ones.
            if (it.value() % 2 == 1) it.remove();
        }
        assertEquals(30, seen.size());
        assertEquals(15, set.size());
        for (int v = 0; v < 30; v++) assertEquals(v % 2 == 0, set.contains((byte) v));
    }

    @Test
    public void shortHashSet() {
        // An initial size of 2, so the 20 values force the table to grow.
        ShortHashSet set = new ShortHashSet(2);
        for (short v = 0; v < 40; v += 2) set.add(v);
        assertEquals(20, set.size());
        assertTrue(set.contains((short) 38));
        assertFalse(set.contains((short) 37));
        ShortHashSet copy = new ShortHashSet(set);
        // 1 is absent but 0 and 2 are present, so removeAll returns true and 20 - 2 = 18 values
        // remain.
        assertTrue(copy.removeAll(new short[] { 0, 1, 2 }));
        assertEquals(18, copy.size());
        assertTrue(set.containsAll(copy));
        // The copy lacks 0 and 2, so it does not contain all of the set.
        assertFalse(copy.containsAll(set));
    }

    @Test
    public void intHashSet() {
        IntHashSet set = new IntHashSet();
        for (int v = 0; v < 100; v++) set.add(v * 1000);
        assertTrue(set.contains(99000));
        // 5000 is already there as 5 * 1000.
        assertFalse(set.add(5000));
        IntArraySet keep = new IntArraySet();
        keep.addAll(new int[] { 5000, 7000, 123 });
        // retainAll here takes another collection; 123 is not in the set, so only 5000 and 7000
        // survive.
        assertTrue(set.retainAll(keep));
        int[] values = set.toArray();
        Arrays.sort(values);
        assertArrayEquals(new int[] { 5000, 7000 }, values);
        // After clear the set is empty and finds nothing.
        set.clear();
        assertTrue(set.isEmpty());
        assertFalse(set.contains(5000));
    }

    @Test
    public void longHashSet() {
        LongHashSet set = new LongHashSet();
        // Each value repeats v in its high and low 32 bits; 1L << 32 shares its high half with 1L
        // << 32 | 1 and must still count as new.
        for (long v = 0; v < 15; v++) set.add(v << 32 | v);
        assertTrue(set.add(1L << 32));
        assertTrue(set.contains(1L << 32));
        assertFalse(set.contains(2L << 32));
        // 15 values plus 1L << 32 gives 16.
        assertEquals(16, set.size());
        LongHashSet copy = new LongHashSet(set);
        copy.remove(1L << 32);
        assertFalse(copy.contains(1L << 32));
        // Removing 1L << 32 must leave 1L << 32 | 1, which differs only in its lowest bit.
        assertTrue(copy.contains(1L << 32 | 1));
        assertEquals(15, copy.size());
    }

    @Test
    public void longHashSetIteratorRemovalVisitsEachValueOnce() {
        LongHashSet set = new LongHashSet();
        for (long v = 0; v < 30; v++) set.add(v);
        Set<Long> seen = new HashSet<Long>();
        for (LongIterator it = set.iterator(); it.next();) {
            assertTrue(seen.add(it.value()));
            if (it.value() % 2 == 1) it.remove();
        }
        assertEquals(30, seen.size());
        assertEquals(15, set.size());
        for (long v = 0; v < 30; v++) assertEquals(v % 2 == 0, set.contains(v));
    }

    @Test
    public void objHashSet() {
        ObjHashSet<String> set = new ObjHashSet<String>();
        for (int i = 0; i < 30; i++) set.add("k" + i);
        // A new String equal to k7 counts as present.
        assertFalse(set.add(new String("k7")));
        assertTrue(set.contains("k29"));
        assertTrue(set.remove("k29"));
        assertEquals(29, set.size());
        ObjHashSet<String> copy = new ObjHashSet<String>(set);
        // k0 and k1 go, leaving 29 - 2 = 27.
        assertTrue(copy.removeAll(new String[] { "k0", "k1" }));
        assertEquals(27, copy.size());
        final int[] count = { 0 };
        assertTrue(copy.foreach(new ObjWalker<String>() {
            public boolean walk(String s) {
                count[0]++;
                // The walker would stop only at k0, which the copy no longer holds, so every walk
                // returns true and all 27 values are counted.
                return !s.equals("k0");
            }
        }));
        assertEquals(27, count[0]);
    }

    @Test
    public void retainAllTakesAnUnsortedArray() {
        ByteHashSet bytes = new ByteHashSet();
        bytes.addAll(new byte[] { 1, 3, 5, 7 });
        assertTrue(bytes.retainAll(new byte[] { 5, 1, 3 }));
        assertEquals(3, bytes.size());
        ShortHashSet shorts = new ShortHashSet();
        shorts.addAll(new short[] { 1, 3, 5, 7 });
        assertTrue(shorts.retainAll(new short[] { 5, 1, 3 }));
        assertEquals(3, shorts.size());
        IntHashSet ints = new IntHashSet();
        ints.addAll(new int[] { 1, 3, 5, 7 });
        assertTrue(ints.retainAll(new int[] { 5, 1, 3 }));
        assertEquals(3, ints.size());
        LongHashSet longs = new LongHashSet();
        longs.addAll(new long[] { 1, 3, 5, 7 });
        assertTrue(longs.retainAll(new long[] { 5, 1, 3 }));
        assertEquals(3, longs.size());
        // Plain Objects match only themselves, so retainAll keeps a and c by identity.
        Object a = new Object(), b = new Object(), c = new Object();
        ObjHashSet<Object> objects = new ObjHashSet<Object>();
        objects.addAll(new Object[] { a, b, c });
        assertTrue(objects.retainAll(new Object[] { c, a }));
        assertFalse(objects.contains(b));
        assertEquals(2, objects.size());
    }
}
