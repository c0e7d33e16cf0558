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

    @JvmStatic
    fun getContext(): Context = App.get().context

    fun getLocale(): String = RsLocale.getLocale()

    val mainThreadController: ThreadController get() = Threads.getMpThreadController()

    fun isOnline(): Boolean = rs.lib.mp.network.NetworkManager.isConnected()

    /** Work posted to the main thread. */
    val mainQueue = MainQueue()

    class MainQueue {
        fun add(f: () -> Unit) = Threads.getMpThreadController().post(f)
    }
}
