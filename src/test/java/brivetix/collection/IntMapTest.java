/*
 * Runs one scenario against each hash map with int keys, holding byte, int, long, object or short
 * values. Keys 0 to 29 are each mapped to the key plus 50, or to "v" and the key; then key 3 is
 * overwritten and key 4 removed. The checks cover the old value that put and remove return, the
 * result for a missing key, the parallel cloned key and value lists, a full foreach, and an
 * iterator that removes odd keys as it goes. One further case checks when a put counts as a change
 * to an open iterator of the object map.
 */
package brivetix.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The hash maps from int keys: put, get, remove, the cloned key and value lists, foreach, and
 * removal through the iterator, which must visit each entry once.
 */
public class IntMapTest {
    @Test
    public void intByteHashMap() {
        IntByteHashMap map = new IntByteHashMap();
        // Keys 0 to 29 map to the key plus 50, cast to byte; 50 to 79 all fit in a byte.
        for (int k = 0; k < 30; k++) map.put(k, (byte) (k + 50));
        // Key 3 held 3 + 50 = 53, which put returns.
        assertEquals((byte) 53, map.put(3, (byte) 7));
        assertEquals((byte) 7, map.get(3));
        // Key 50 was never put, so get returns the map's no_entry_value.
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue((byte) 59));
        // remove returns the value it took out, 4 + 50 = 54.
        assertEquals((byte) 54, map.remove(4));
        assertFalse(map.containsKey(4));
        IntList keys = map.cloneKeys();
        ByteList values = map.cloneValues();
        // The cloned lists are parallel: index i of the values belongs to index i of the keys.
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new IntByteWalker() {
            public boolean walk(int key, byte value) {
                walked[0] += key;
                return true;
            }
        }));
        // The keys 0 to 29 sum to 435; without key 4 the sum is 431.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (IntByteIterator it = map.iterator(); it.next();) {
            // Adding to seen fails on a key returned twice, which removal during the walk must not
            // cause.
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        // The 15 odd keys of the 29 are removed, leaving 14.
        assertEquals(14, map.size());
        // Only the even keys other than 4 are left.
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void intIntHashMap() {
        IntIntHashMap map = new IntIntHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (k + 50));
        assertEquals(53, map.put(3, 7));
        assertEquals(7, map.get(3));
        // The int map answers an absent key with its own no_entry_value.
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue(59));
        assertEquals(54, map.remove(4));
        assertFalse(map.containsKey(4));
        IntList keys = map.cloneKeys();
        IntList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new IntIntWalker() {
            public boolean walk(int key, int value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (IntIntIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void intLongHashMap() {
        IntLongHashMap map = new IntLongHashMap();
        for (int k = 0; k < 30; k++) map.put(k, (k + 50));
        assertEquals(53, map.put(3, 7));
        assertEquals(7, map.get(3));
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue(59));
        // remove returns 54 as a long.
        assertEquals(54, map.remove(4));
        assertFalse(map.containsKey(4));
        IntList keys = map.cloneKeys();
        LongList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new IntLongWalker() {
            public boolean walk(int key, long value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (IntLongIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void intObjHashMap() {
        IntObjHashMap<String> map = new IntObjHashMap<String>();
        for (int k = 0; k < 30; k++) map.put(k, "v" + k);
        assertEquals("v3", map.put(3, "v7"));
        assertEquals("v7", map.get(3));
        // The object map returns null for an absent key.
        assertEquals(null, map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue("v9"));
        assertEquals("v4", map.remove(4));
        assertFalse(map.containsKey(4));
        IntList keys = map.cloneKeys();
        ObjList<String> values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new IntObjWalker<String>() {
            public boolean walk(int key, String value) {
                walked[0] += key;
                return true;
            }
        }));
        // Same sum as before: 435 less the removed key 4.
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (IntObjIterator<String> it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }

    @Test
    public void intObjHashMapPutOfTheSameValueKeepsIteratorsValid() {
        IntObjHashMap<String> map = new IntObjHashMap<String>();
        String one = "one";
        map.put(1, one);
        map.put(2, "two");
        // The iterator is opened over two entries and steps once.
        IntObjIterator<String> it = map.iterator();
        assertTrue(it.next());
        // Putting the same value back under key 1 returns it and must not count as a change, so
        // the iterator keeps going.
        assertEquals(one, map.put(1, one));
        assertTrue(it.next());
        // A different value is a change, so the next step must throw
        // ConcurrentModificationException.
        map.put(1, "uno");
        try {
            it.next();
            fail("a new value is a change");
        } catch (ConcurrentModificationException expected) {
        }
    }

    @Test
    public void intShortHashMap() {
        IntShortHashMap map = new IntShortHashMap();
        // Values are cast to short so that the short overloads of put are used.
        for (int k = 0; k < 30; k++) map.put(k, (short) (k + 50));
        assertEquals((short) 53, map.put(3, (short) 7));
        assertEquals((short) 7, map.get(3));
        assertEquals(map.no_entry_value(), map.get(50));
        assertTrue(map.containsKey(9));
        assertTrue(map.containsValue((short) 59));
        // remove returns 54 as a short.
        assertEquals((short) 54, map.remove(4));
        assertFalse(map.containsKey(4));
        IntList keys = map.cloneKeys();
        ShortList values = map.cloneValues();
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        assertEquals(29, keys.size());
        final int[] walked = { 0 };
        assertTrue(map.foreach(new IntShortWalker() {
            public boolean walk(int key, short value) {
                walked[0] += key;
                return true;
            }
        }));
        assertEquals(431, walked[0]);
        Set<Object> seen = new HashSet<Object>();
        for (IntShortIterator it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            // Odd keys go as the walk proceeds; the 14 even keys other than 4 remain.
            if (it.key() % 2 == 1) it.remove();
        }
        assertEquals(29, seen.size());
        assertEquals(14, map.size());
        for (int k = 0; k < 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey(k));
    }
}
