/*
 * One process-wide signal that screen-on listeners subscribe to.
 */
package rs.lib.mp.screen

import rs.lib.mp.event.Signal

/** The device screen's events, dispatched by the host. */
object ScreenEvents {
    @JvmField
    val onScreenOn = Signal<Any>()
}
