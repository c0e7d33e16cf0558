/*
 * Wraps a HashMap with no eviction, so entries stay until clear().
 */
package rs.lib.mp

/** A small map of computed values; its owner decides when to clear it. */
class ObjectCache(initialCapacity: Int) {
    private val map = HashMap<Any, Any?>(initialCapacity)

    /**
     * Null means either an absent key or a stored null.
     */
    fun get(key: Any): Any? = map[key]

    fun put(key: Any, value: Any?) {
        map[key] = value
    }

    fun size(): Int = map.size

    fun clear() = map.clear()
}
