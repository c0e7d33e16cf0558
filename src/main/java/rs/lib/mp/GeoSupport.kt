/*
 * Answers whether the device has location hardware by asking Android's package manager through the
 * app context.
 */
package rs.lib.mp

import android.content.pm.PackageManager
import yo.host.App

/** Whether the device can tell its geo-location. */
class GeoSupport {
    /**
     * Needs the App singleton to exist before the call.
     */
    fun isAvailable(): Boolean =
        App.get().context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    companion object {
        @JvmField
        val instance = GeoSupport()
    }
}
