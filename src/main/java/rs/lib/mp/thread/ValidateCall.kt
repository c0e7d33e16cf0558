/*
 * Passes itself to an MpLooper, whose set holds the call once however often it is scheduled. run()
 * is internal, so the looper's pass is what normally calls it. The short constructor takes its
 * looper from Mp.looper().
 */
package rs.lib.mp.thread

import rs.lib.mp.Mp
import rs.lib.mp.RsRunnable

/**
 * A call that many schedule() (or invalidate()) requests in one looper pass run only once;
 * apply() runs a pending call at once.
 */
class ValidateCall(private val runnable: RsRunnable, val name: String, private val looper: MpLooper) {
    constructor(runnable: RsRunnable, name: String) : this(runnable, name, Mp.looper())

    fun schedule() {
        looper.schedule(this)
    }

    fun invalidate() = schedule()

    fun apply() {
        // The runnable runs only when cancel finds the call pending. So apply() does nothing
        // without a pending schedule, and the looper's later pass skips the call.
        if (looper.cancel(this)) run()
    }

    fun cancel() {
        looper.cancel(this)
    }

    fun dispose() = cancel()

    internal fun run() {
        runnable.run()
    }
}
