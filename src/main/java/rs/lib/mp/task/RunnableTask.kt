package rs.lib.mp.task

import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ThreadController

/**
 * A piece of work that a deferred call runs. Started as a task, it runs the work on its thread and
 * finishes.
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
            run()
            done()
        })
    }
}
