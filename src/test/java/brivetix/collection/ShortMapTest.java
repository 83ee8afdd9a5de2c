/*
 * Runs one script against four short-keyed hash maps, one per value type (byte, int, long and
 * String). Keys 0 to 29 are stored, one is overwritten and one removed, and the cloned key and
 * value lists are checked to line up with the map. foreach must sum the keys to the expected
 * total. The iterator pass must then visit each entry once while it removes the odd keys.
 */
package brivetix.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The hash maps from short keys: put, get, remove, the cloned key and value lists, foreach, and
 * removal through the iterator, which must visit each entry once.
 */
public class ShortMapTest {
    @Test
    public void shortByteHashMap() {
        ShortByteHashMap map = new ShortByteHashMap();
        // Each key is cast to short; 0 to 29 and the probe key 50 all fit, and the values k + 50
        // fit in a byte.
        for (int k = 0; k < 30; k++) map.put((short) k, (byte) (k + 50));
        // put returns the replaced value 53 for key 3 and stores 7 in its place.
        assertEquals((byte) 53, map.put((short) 3, (byte) 7));
        assertEquals((byte) 7, map.get((short) 3));
        // Key 50 was never stored, so get yields no_entry_value.
        assertEquals(map.no_entry_value(), map.get((short) 50));
        assertTrue(map.containsKey((short) 9));
        assertTrue(map.containsValue((byte) 59));
        // remove returns 4 + 50 = 54 and leaves 29 entries.
        assertEquals((byte) 54, map.remove((short) 4));
        assertFalse(map.containsKey((short) 4));
        ShortList keys = map.cloneKeys();
        ByteList values = map.cloneValues();
        // Entry i of the cloned values must be the value stored for entry i of the cloned keys.
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ShortByteWalker() {
            public boolean walk(short key, byte value) {
                // The short key widens to int before it is added to the running sum.
                walked[0] += key;
                return true;
            }
        }));
        // The keys 0 to 29 sum to 435, and without key 4 the total is 431.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ShortByteIterator it = map.iterator(); it.next();) {
            // A repeated key makes HashSet.add return false and fails the test, so every entry
            // must be yielded once.
            assertTrue(seen.add(it.key()));
            // The iterator removes the fifteen odd keys as it passes them; the keys are
            // non-negative, so the remainder is 1 exactly for odd keys.
            if (it.key() % 2 == 1) it.remove();
        }
        // 29 entries are seen, and 29 minus 15 removed leaves 14.
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        // Only even keys other than 4 remain; k is cast back to short for the lookup.
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((short) k));
    }

    @Test
    public void shortIntHashMap() {
        ShortIntHashMap map = new ShortIntHashMap();
        for (int k = 0; k < 30; k++) map.put((short) k, (k + 50));
        assertEquals(53, map.put((short) 3, 7));
        assertEquals(7, map.get((short) 3));
        assertEquals(map.no_entry_value(), map.get((short) 50));
        assertTrue(map.containsKey((short) 9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove((short) 4));
        assertFalse(map.containsKey((short) 4));
        ShortList keys = map.cloneKeys();
        IntList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ShortIntWalker() {
            public boolean walk(short key, int value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ShortIntIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((short) k));
    }

    @Test
    public void shortLongHashMap() {
        ShortLongHashMap map = new ShortLongHashMap();
        for (int k = 0; k < 30; k++) map.put((short) k, (k + 50));
        assertEquals(53, map.put((short) 3, 7));
        assertEquals(7, map.get((short) 3));
        assertEquals(map.no_entry_value(), map.get((short) 50));
        assertTrue(map.containsKey((short) 9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove((short) 4));
        assertFalse(map.containsKey((short) 4));
        ShortList keys = map.cloneKeys();
        LongList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ShortLongWalker() {
            public boolean walk(short key, long value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ShortLongIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((short) k));
    }

    @Test
    public void shortObjHashMap() {
        ShortObjHashMap<String> map = new ShortObjHashMap<String>();
        for (int k = 0; k < 30; k++) map.put((short) k, "v" + k);
        // The object map's put returns the replaced string v3.
        assertEquals("v3", map.put((short) 3, "v7"));
        assertEquals("v7", map.get((short) 3));
        // A missing key yields null from the object map, not a no_entry_value.
        assertEquals(null, map.get((short) 50));
        assertTrue(map.containsKey((short) 9));
        assertTrue(map.containsValue("v9"));
        // remove returns the removed string v4.
        assertEquals("v4", map.remove((short) 4));
        assertFalse(map.containsKey((short) 4));
        ShortList keys = map.cloneKeys();
        ObjList<String> values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ShortObjWalker<String>() {
            public boolean walk(short key, String value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ShortObjIterator<String> it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((short) k));
    }
}
