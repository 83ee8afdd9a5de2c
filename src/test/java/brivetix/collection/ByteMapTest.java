/*
 * Runs one scenario against each hash map with byte keys, holding int, long, object or short
 * values. Keys 0 to 29 are each mapped to the key plus 50, or to "v" and the key; then key 3 is
 * overwritten and key 4 removed. The checks cover the old value that put and remove return, the
 * result for a missing key, the parallel cloned key and value lists, a full foreach, and an
 * iterator that removes odd keys as it goes. The seen set fails the test if the iterator returns
 * any key twice after a removal.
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
 * The hash maps from byte keys: put, get, remove, the cloned key and value lists, foreach, and
 * removal through the iterator, which must visit each entry once.
 */
public class ByteMapTest {
    @Test
    public void byteIntHashMap() {
        ByteIntHashMap map = new ByteIntHashMap();
        for (int k = 0; k < 30; k++) map.put((byte) k, (k + 50));
        // put returns the value it replaced: key 3 held 3 + 50 = 53.
        assertEquals(53, map.put((byte) 3, 7));
        assertEquals(7, map.get((byte) 3));
        // No key 50 was put, so get falls back to the map's no_entry_value.
        assertEquals(map.no_entry_value(), map.get((byte) 50));
        assertTrue(map.containsKey((byte) 9));
        assertTrue(map.containsValue(59));
        // remove returns the value it took out, 4 + 50 = 54.
        assertEquals(54, map.remove((byte) 4));
        assertFalse(map.containsKey((byte) 4));
        ByteList keys = map.cloneKeys();
        IntList values = map.cloneValues();
        // cloneKeys and cloneValues are aligned: the value at index i belongs to the key at index
        // i.
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ByteIntWalker() {
            public boolean walk(byte key, int value) {
                walked[0] += key;
                return true;
            }
        }));
        // The keys are 0 to 29 without 4, so the sum is 435 - 4 = 431.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ByteIntIterator it = map.iterator(); it.next();) {
            // Adding to seen fails on a key returned twice, which removal during the walk must not
            // cause.
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        // Of the 29 keys, the 15 odd ones are removed, leaving 14.
        assertEquals(14, map.size());
        // Only the even keys other than 4 are left.
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((byte) k));
    }

    @Test
    public void byteLongHashMap() {
        ByteLongHashMap map = new ByteLongHashMap();
        for (int k = 0; k < 30; k++) map.put((byte) k, (k + 50));
        assertEquals(53, map.put((byte) 3, 7));
        assertEquals(7, map.get((byte) 3));
        // The long map answers a missing key with its own no_entry_value.
        assertEquals(map.no_entry_value(), map.get((byte) 50));
        assertTrue(map.containsKey((byte) 9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove((byte) 4));
        assertFalse(map.containsKey((byte) 4));
        ByteList keys = map.cloneKeys();
        LongList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ByteLongWalker() {
            public boolean walk(byte key, long value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ByteLongIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            // Odd keys are removed while iterating, and each key must still come up exactly once.
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((byte) k));
    }

    @Test
    public void byteObjHashMap() {
        ByteObjHashMap<String> map = new ByteObjHashMap<String>();
        for (int k = 0; k < 30; k++) map.put((byte) k, "v" + k);
        assertEquals("v3", map.put((byte) 3, "v7"));
        assertEquals("v7", map.get((byte) 3));
        // The object map returns null for a key it does not hold.
        assertEquals(null, map.get((byte) 50));
        assertTrue(map.containsKey((byte) 9));
        assertTrue(map.containsValue("v9"));
        // remove hands back the stored String.
        assertEquals("v4", map.remove((byte) 4));
        assertFalse(map.containsKey((byte) 4));
        ByteList keys = map.cloneKeys();
        ObjList<String> values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ByteObjWalker<String>() {
            public boolean walk(byte key, String value) {
                walked[0] += key;
                return true;
            }
        }));
        // Same sum as before: 435 less the removed key 4.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ByteObjIterator<String> it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((byte) k));
    }

    @Test
    public void byteShortHashMap() {
        ByteShortHashMap map = new ByteShortHashMap();
        for (int k = 0; k < 30; k++) map.put((byte) k, (short) (k + 50));
        // Values are cast to short so that the short overloads of put and the assertions are used.
        assertEquals((short) 53, map.put((byte) 3, (short) 7));
        assertEquals((short) 7, map.get((byte) 3));
        assertEquals(map.no_entry_value(), map.get((byte) 50));
        assertTrue(map.containsKey((byte) 9));
        assertTrue(map.containsValue((short) 59));
        assertEquals((short) 54, map.remove((byte) 4));
        assertFalse(map.containsKey((byte) 4));
        ByteList keys = map.cloneKeys();
        ShortList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new ByteShortWalker() {
            public boolean walk(byte key, short value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (ByteShortIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            // Odd keys go as the walk proceeds; the 14 even keys other than 4 remain.
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey((byte) k));
    }
}
