/*
 * Builds a one-button alert whose texts are localized through RsLocale.
 */
package yo.host.ui.landscape.dialog

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.RsLocale
import yo.lib.gl.stage.landscape.LandscapeInfo

/** Builds the dialog that tells a locked landscape comes with the full version. */
class UnlockDialogBuilder(private val activity: Activity) {
    /** Fires when the dialog is closed. */
    val onDismiss = Signal<Event>()

    fun build(info: LandscapeInfo): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(RsLocale.localize("Full Version"))
            .setMessage(RsLocale.localize("This landscape is available in the Full Version"))
            .setPositiveButton(RsLocale.localize("OK"), null)
            .create().apply {
                // The dismiss listener catches every way the dialog closes, including the OK
                // button, which has no listener of its own and just closes it.
                setOnDismissListener { onDismiss.dispatch(Event("dismiss")) }
            }
    }
}
