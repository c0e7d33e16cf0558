/*
 * Holds one shared looper for deferred calls, created when the object is first used, and reads the
 * wall clock in epoch milliseconds.
 */
package rs.lib.mp

import rs.lib.mp.thread.MpLooper

/** The main (MP) thread's looper of deferred calls, and the clock. */
object Mp {
    private val looper = MpLooper()

    @JvmStatic
    fun looper(): MpLooper = looper

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
