/*
 * A singleton that hands out the app's context, locale, network state, main-thread controller and
 * handler, and holds two load-failure flags. get() and geti() both return the object itself, and
 * mainThreadController and threadController both hold ThreadController.main. beginBlock and
 * endBlock must be called in pairs, one pair at a time.
 */
package core.lib

import android.content.Context
import rs.lib.mp.Threads
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.thread.ThreadController
import yo.host.App

/** The platform the program runs on: its Android context and locale. */
object RsSystemContext {
    @JvmStatic
    fun geti(): RsSystemContext = this

    /**
     * Reads App.get() on every call, so it follows whatever App holds now.
     */
    @JvmStatic
    fun getContext(): Context = App.get().context

    fun getLocale(): String = RsLocale.getLocale()

    @JvmField
    val mainThreadController: ThreadController = ThreadController.main

    fun getMainThreadController(): ThreadController = mainThreadController

    fun isOnline(): Boolean = rs.lib.mp.network.NetworkManager.isConnected()

    /** Work posted to the main thread. */
    val mainQueue = MainQueue()

    class MainQueue {
        // Forwards to Threads.getMpThreadController().post.
        fun add(f: () -> Unit) = Threads.getMpThreadController().post(f)
    }

    @JvmStatic
    fun get(): RsSystemContext = this

    /** The main thread's controller. */
    @JvmField
    val threadController: ThreadController = ThreadController.main

    /**
     * The thread policy in force before beginBlock; null outside a block.
     */
    private var blockPolicy: android.os.StrictMode.ThreadPolicy? = null

    /** Lets the calls up to endBlock() read the disk on the main thread. */
    fun beginBlock() {
        // allowThreadDiskReads returns the previous policy, which endBlock restores.
        blockPolicy = android.os.StrictMode.allowThreadDiskReads()
    }

    fun endBlock() {
        // endBlock without beginBlock does nothing.
        blockPolicy?.let { android.os.StrictMode.setThreadPolicy(it) }
        blockPolicy = null
    }

    /**
     * Bound to the main looper, so posts from any thread run on the main thread.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /** The main thread's handler. */
    fun getHandler(): android.os.Handler = handler

    /** The native library failed to load; a resource the app needs was missing (its name). */
    @JvmField
    var libraryLoadFailed = false
    @JvmField
    var missingResource: String? = null
}
