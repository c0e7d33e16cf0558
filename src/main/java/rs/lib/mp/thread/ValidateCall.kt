package rs.lib.mp.thread

import rs.lib.mp.RsRunnable

/** A call that many schedule() requests in one looper pass run only once. */
class ValidateCall(private val runnable: RsRunnable, val name: String, private val looper: MpLooper) {
    fun schedule() {
        looper.schedule(this)
    }

    internal fun run() {
        runnable.run()
    }
}
