/*
 * run calls the work directly and does nothing when there is none. doStart instead posts run and
 * done to threadController, which the second constructor sets.
 */
package rs.lib.mp.task

import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ThreadController

/**
 * A piece of work that a deferred call runs. Started as a task, it runs the work on its thread and
 * finishes; cancelled before then, it does not run it.
 */
open class RunnableTask() : Task2(), RsRunnable {
    private var work: Runnable? = null

    constructor(thread: ThreadController, work: Runnable) : this() {
        threadController = thread
        this.work = work
    }

    override fun run() {
        work?.run()
    }

    override fun doStart() {
        threadController.post(Runnable {
            // a task cancelled before its turn came does not run its work
            if (!isRunning) return@Runnable
            run()
            // done follows the work in the same posted block, so finish listeners see its effects.
            done()
        })
    }
}
