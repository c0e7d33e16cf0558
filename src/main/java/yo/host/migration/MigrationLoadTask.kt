/*
 * Queues the migrations one after another, followed by a last task that marks them done. Until
 * then, post keeps blocks in a list. Marking done runs those blocks in order, and later blocks go
 * straight to the mp thread controller.
 */
package yo.host.migration

import rs.lib.mp.Threads
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskQueue

/**
 * The host's migrations: moving landscapes to permitted storage and moving provider ids from the
 * geo-location info to the weather manager. Work posted before they are done waits for them.
 */
class MigrationLoadTask {
    fun addTasksTo(queue: TaskQueue) {
        queue.add(MoveLandscapesToPermittedStorageTask(), true)
        queue.add(MigrateProviderIdsTask(), true, TaskQueue.SUCCESSIVE)
        queue.add(object : Task2() {
            override fun doStart() {
                markReady()
                done()
            }
        }, true, TaskQueue.SUCCESSIVE)
    }

    fun isReady(): Boolean = ready

    /** Runs the block on the main thread once the migrations are done. */
    fun post(block: () -> Any?) {
        if (ready) Threads.getMpThreadController().post { block() } else pending.add(block)
    }

    companion object {
        /**
         * Kept in the companion, so every instance shares one ready state and one list of waiting
         * blocks.
         */
        private var ready = false
        private val pending = ArrayList<() -> Any?>()

        private fun markReady() {
            ready = true
            // Copied and cleared before the blocks run; ready is already true, so a block that
            // posts again goes to the thread controller.
            val blocks = ArrayList(pending)
            pending.clear()
            for (b in blocks) b()
        }
    }
}
