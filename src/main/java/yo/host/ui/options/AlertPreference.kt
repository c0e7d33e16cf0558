/*
 * Preference whose title carries the message and whose click runs a replaceable Kotlin function.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

/** A warning row of a preference screen: shows its message, and a tap runs onAction. */
class AlertPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    @JvmField
    var onAction: Function0<Unit> = {}

    fun setMessage(message: CharSequence) {
        title = message
    }

    override fun onClick() {
        onAction()
    }
}
