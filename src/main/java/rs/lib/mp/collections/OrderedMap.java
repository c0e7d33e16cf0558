/*
 * A LinkedHashMap whose keys() returns a copy in insertion order, so changing that list leaves the
 * map untouched.
 */
package rs.lib.mp.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A map that keeps its keys in the order they were put. */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
    public List<K> keys() {
        return new ArrayList<>(keySet());
    }
}
