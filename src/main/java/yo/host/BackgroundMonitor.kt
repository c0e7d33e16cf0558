/*
 * Counts the app's started activities through lifecycle start and stop callbacks and derives from
 * that count whether the app is in the background. stateChange is dispatched only when that
 * derived state flips, not on every callback.
 */
package yo.host

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** Tells whether the app is in the background (none of its activities started) and signals each change. */
class BackgroundMonitor(context: Context) {
    @JvmField
    val stateChange = Signal<Event>()
    /**
     * Starts true, so the first started activity moves it to false and fires stateChange.
     */
    var isBackground = true
        private set
    private var startedActivityCount = 0

    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivityCount++
                update()
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivityCount--
                update()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun update() {
        // Uses <= so a count that dips below zero still reads as background. Example: with two
        // activities started (count 2), stopping one (1) stays foreground with no event; stopping
        // the second (0) turns to background and fires one event.
        val background = startedActivityCount <= 0
        if (isBackground == background) return
        isBackground = background
        stateChange.dispatch(Event(Event.CHANGE))
    }
}
