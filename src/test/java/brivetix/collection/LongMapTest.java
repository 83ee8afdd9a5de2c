/*
 * Runs one script against five long-keyed hash maps, one per value type (byte, int, long, String
 * and short). Keys 0 to 29 are stored with values derived from the key, then one key is
 * overwritten and one removed. The cloned key and value lists and foreach are checked against the
 * map. Odd keys are then removed through the iterator while a set records every key it visits. A
 * last test stores keys that differ only in their upper 32 bits and mixes removals and inserts
 * among them.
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
 * The hash maps from long keys: put, get, remove, the cloned key and value lists, foreach, and
 * removal through the iterator, which must visit each entry once.
 */
public class LongMapTest {
    /**
     * Values are k + 50, so every value fits in a byte, key 3 maps to 53 and key 9 maps to 59.
     */
    @Test
    public void longByteHashMap() {
        LongByteHashMap map = new LongByteHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (byte) (k + 50));
        // put returns the value it replaced, here 53 for key 3, and stores 7 in its place.
        assertEquals((byte) 53, map.put(3, (byte) 7));
        assertEquals((byte) 7, map.get(3));
        // Key 50 was never stored, so get yields the map's no_entry_value rather than throwing.
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue((byte) 59));
        // remove returns the removed value 4 + 50 = 54, leaving 29 of the 30 entries.
        assertEquals((byte) 54, map.remove(4));
        assertFalse(map.containsKey(4));
        LongList keys = map.cloneKeys();
        ByteList values = map.cloneValues();
        // The two cloned lists must share one order: entry i of values is the value stored for
        // entry i of keys.
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        // A one-element array lets the anonymous walker add to a sum the test can read after
        // foreach returns.
        final int[] walked = { 0 };
        // The test expects foreach to report true when every call to walk returns true.
        assertTrue(map.foreach(new LongByteWalker() {
            public boolean walk(long key, byte value) {
                walked[0] += key;
                return true;
            }
        }));
        // The keys 0 to 29 sum to 435, and with key 4 removed the walk must total 431.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (LongByteIterator it = map.iterator(); it.next();) {
            // HashSet.add returns false for a key it already holds, so this fails if the iterator
            // yields any entry twice, even while entries are removed under it.
            assertTrue(seen.add(it.key()));
            // Removing through the iterator drops the fifteen odd keys 1 to 29; the remainder test
            // is enough because every key here is non-negative.
            if (it.key() % 2 == 1) it.remove();
        }
        // All 29 entries are visited once despite the removals, and 29 minus the 15 odd keys
        // leaves 14.
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        // Only the even keys other than 4 may remain after the iterator pass.
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void longIntHashMap() {
        LongIntHashMap map = new LongIntHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (k + 50));
        assertEquals(53, map.put(3, 7));
        assertEquals(7, map.get(3));
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove(4));
        assertFalse(map.containsKey(4));
        LongList keys = map.cloneKeys();
        IntList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new LongIntWalker() {
            public boolean walk(long key, int value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (LongIntIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void longLongHashMap() {
        LongLongHashMap map = new LongLongHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (k + 50));
        assertEquals(53, map.put(3, 7));
        assertEquals(7, map.get(3));
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove(4));
        assertFalse(map.containsKey(4));
        LongList keys = map.cloneKeys();
        LongList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new LongLongWalker() {
            public boolean walk(long key, long value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (LongLongIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void longObjHashMap() {
        LongObjHashMap<String> map = new LongObjHashMap<String>();
        for (int k = 0; k < 30; k++) map.put(k, "v" + k);
        // put on the object map also returns the replaced string, here v3, and key 3 then holds
        // v7.
        assertEquals("v3", map.put(3, "v7"));
        assertEquals("v7", map.get(3));
        // The object map returns null for a missing key instead of a no_entry_value.
        assertEquals(null, map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue("v9"));
        assertEquals("v4", map.remove(4));
        assertFalse(map.containsKey(4));
        LongList keys = map.cloneKeys();
        ObjList<String> values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new LongObjWalker<String>() {
            public boolean walk(long key, String value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (LongObjIterator<String> it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void longShortHashMap() {
        LongShortHashMap map = new LongShortHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (short) (k + 50));
        assertEquals((short) 53, map.put(3, (short) 7));
        assertEquals((short) 7, map.get(3));
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue((short) 59));
        assertEquals((short) 54, map.remove(4));
        assertFalse(map.containsKey(4));
        LongList keys = map.cloneKeys();
        ShortList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new LongShortWalker() {
            public boolean walk(long key, short value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (LongShortIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    /**
     * Each key k << 32 has its low 32 bits zero, so the twenty keys differ only in their upper
     * half; for k = 1 the key is 4294967296.
     */
    @Test
    public void keysThatDifferInTheirHighBitsOnlyFillOneBucket() {
        LongLongHashMap map = new LongLongHashMap();
        for (long k = 1; k <= 20; k++) map.put(k << 32, k);
        // Removing the odd k from 1 to 19 leaves ten entries, and each remove must return the
        // value k stored for it.
        for (long k = 1; k <= 20; k += 2) assertEquals(k, map.remove(k << 32));
        // Twenty more keys added after the removals bring the size to 10 + 20 = 30.
        for (long k = 21; k <= 40; k++) map.put(k << 32, k);
        assertEquals(30, map.size());
        // Even k up to 20 and every k above 20 must still map to k, while each removed odd k up to
        // 19 must give no_entry_value.
        for (long k = 1; k <= 40; k++)
            assertEquals(k % 2 == 0 || k > 20 ? k : map.no_entry_value(), map.get(k << 32));
    }
}
