/*
 * Each call makes a new listener, so keep it to remove it later.
 */
package rs.lib.mp.event

/** Makes event listeners from functions. */
object EventListeners {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}
