/*
 * Sets each element as the Condition's item, then calls condition(); afterwards item holds the
 * last element tested.
 */
package lib.util.list

/** Filters a list by a condition that reads the item under test. */
object ListFilter {
    abstract class Condition<T : Any> {
        /** The item being tested. */
        lateinit var item: T

        abstract fun condition(): Boolean
    }

    @JvmStatic
    fun <T : Any> filter(list: List<T>, condition: Condition<T>): List<T> = list.filter {
        condition.item = it
        condition.condition()
    }
}
