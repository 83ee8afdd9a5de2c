/*
 * Checks the generic hash map with String keys and Integer values: put, putIfAbsent, lookup by an
 * equal but distinct key, removal, copying, the cloned key and value lists, foreach, removal
 * through the iterator, and the text that toString builds.
 */
package brivetix.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The generic hash map, with String keys and Integer values.
 */
public class KVHashMapTest {

    @Test
    public void kvHashMap() {
        KVHashMap<String, Integer> map = new KVHashMap<String, Integer>();
        for (int k = 0; k < 30; k++) map.put("k" + k, k);
        assertEquals(Integer.valueOf(3), map.put("k3", 7));
        // The key exists, so putIfAbsent returns its value 7 and leaves it in place.
        assertEquals(Integer.valueOf(7), map.putIfAbsent("k3", 8));
        assertNull(map.putIfAbsent("k30", 30));
        // A new String with the same text finds the entry, so keys are matched with equals.
        assertEquals(Integer.valueOf(30), map.get(new String("k30")));
        assertNull(map.get("k50"));
        assertTrue(map.containsValue(29));
        assertEquals(Integer.valueOf(4), map.remove("k4"));
        assertFalse(map.containsKey("k4"));
        KVHashMap<String, Integer> copy = new KVHashMap<String, Integer>(map);
        ObjList<String> keys = copy.cloneKeys();
        ObjList<Integer> values = copy.cloneValues();
        // k0 to k30 without k4 gives 30 keys.
        assertEquals(30, keys.size());
        for (int i = 0; i < keys.size(); i++) assertEquals(map.get(keys.get(i)), values.get(i));
        final int[] walked = { 0 };
        assertTrue(map.foreach(new KVWalker<String, Integer>() {
            public boolean walk(String key, Integer value) {
                walked[0] += value;
                return true;
            }
        }));
        // The values 0 to 30 sum to 465; k3 now holds 7 instead of 3, and k4 is gone.
        assertEquals(465 - 3 + 7 - 4, walked[0]);
        Set<String> seen = new HashSet<String>();
        for (KVIterator<String, Integer> it = map.iterator(); it.next();) {
            assertTrue(seen.add(it.key()));
            // Entries with odd values go: k3 holds 7, so all 15 odd keys are removed and 15
            // remain.
            if (it.value() % 2 == 1) it.remove();
        }
        assertEquals(30, seen.size());
        assertEquals(15, map.size());
        for (int k = 0; k <= 30; k++) assertEquals(k % 2 == 0 && k != 4, map.containsKey("k" + k));
    }

    @Test
    public void toStringPutsEachEntryOnItsOwnLine() {
        KVHashMap<String, Integer> map = new KVHashMap<String, Integer>();
        map.put("a", 1);
        map.put("b", 2);
        String text = map.toString();
        // Entry order is not fixed, so both orders are accepted; each entry is the key, " : ", the
        // value and a newline.
        assertTrue(text, text.equals("a : 1\nb : 2\n") || text.equals("b : 2\na : 1\n"));
    }
}
