/*
 * Collects ValidateCalls in insertion order without duplicates. It posts at most one tick at a
 * time through Threads.getMpThreadController(), and the posted flag is cleared again when tick()
 * runs.
 */
package rs.lib.mp.thread

import rs.lib.mp.Threads

/**
 * Runs scheduled ValidateCalls once per pass of the main thread; tick() runs the pending ones at
 * once, so code that reads state first settles it.
 */
class MpLooper {
    private val pending = LinkedHashSet<ValidateCall>()
    private var posted = false

    fun schedule(call: ValidateCall) {
        pending.add(call)
        if (!posted) {
            posted = true
            Threads.getMpThreadController().post { tick() }
        }
    }

    /** Drops the call if it is pending; true when it was. */
    fun cancel(call: ValidateCall): Boolean = pending.remove(call)

    fun tick() {
        posted = false
        while (pending.isNotEmpty()) {
            // Each call is removed before it runs, so a call scheduled during this pass also runs
            // in this pass.
            val call = pending.first()
            pending.remove(call)
            call.run()
        }
    }
}
