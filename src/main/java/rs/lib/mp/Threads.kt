/*
 * Hands out thread controllers. Many aliases return the main one, and the worker's controller is
 * built on first request and reused after that. current() maps the calling thread to its
 * controller. getThreadController() falls back to the worker, so a call from any other thread is
 * served by the worker.
 */
package rs.lib.mp

import android.os.HandlerThread
import rs.lib.mp.thread.ThreadController

/**
 * The program's threads: the main (MP) thread is Android's main Looper, background work runs on
 * one worker thread.
 */
object Threads {
    @JvmField
    val instance: Threads = this
    /**
     * Null until getWorkerThreadController() first runs.
     */
    private var worker: ThreadController? = null

    @JvmStatic
    fun getMpThreadController(): ThreadController = ThreadController.main

    @JvmStatic
    val mainController: ThreadController get() = getMpThreadController()

    @JvmStatic
    fun getMainThreadController(): ThreadController = getMpThreadController()

    @JvmStatic
    fun main(): ThreadController = getMpThreadController()

    @JvmStatic
    fun get(): ThreadController = getMpThreadController()

    /** The calling thread's controller, as the owner of a new object. */
    @JvmStatic
    fun create(): ThreadController? = current()

    @JvmStatic
    fun controller(): ThreadController = getMpThreadController()

    @JvmStatic
    @Synchronized
    fun getWorkerThreadController(): ThreadController =
        worker ?: HandlerThread("worker").let {
            // Started before the controller is built, because a HandlerThread's looper is null
            // until the thread runs and is waited for once it has started.
            it.start()
            ThreadController(it.looper).also { c -> worker = c }
        }

    /** The controller of the calling thread, null when it is neither the main nor the worker. */
    @JvmStatic
    fun current(): ThreadController? {
        if (ThreadController.main.isThread) return ThreadController.main
        // Any other thread gets null, and so does every caller off the main thread before the
        // worker exists.
        return worker?.takeIf { it.isThread }
    }

    /** The controller of the calling thread: the main one, else the worker. */
    @JvmStatic
    fun getThreadController(): ThreadController = current() ?: getWorkerThreadController()
}
