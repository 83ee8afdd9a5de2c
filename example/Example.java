import brivetix.collection.IntArrayList;
import brivetix.collection.IntHashSet;
import brivetix.collection.IntIntHashMap;
import brivetix.collection.IntIntIterator;

/**
 * A short tour of the library: a list, a set and a map of primitive ints.
 * Run after the build: java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) {
        IntArrayList list = new IntArrayList();
        list.add(new int[] { 5, 3, 9, 1 }, 0, 4);
        list.sort();
        System.out.println("sorted list: " + java.util.Arrays.toString(list.toArray()));
        System.out.println("index of 9: " + list.binarySearch(9) + ", max: " + list.max());

        IntHashSet set = new IntHashSet();
        set.addAll(new int[] { 1, 2, 3 });
        System.out.println("set adds 2 again: " + set.add(2) + ", contains 3: " + set.contains(3));

        IntIntHashMap map = new IntIntHashMap();
        map.put(1, 10);
        map.put(2, 20);
        System.out.println("old value of key 1: " + map.put(1, 11) + ", get(2): " + map.get(2));
        int sum = 0;
        for (IntIntIterator it = map.iterator(); it.next();) {
            sum += it.value();
        }
        System.out.println("sum of values: " + sum);
    }
}
