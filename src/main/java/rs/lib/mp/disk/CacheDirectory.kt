/*
 * Reads the Android cache directory path from the app context on every access.
 */
package rs.lib.mp.disk

import yo.host.App

/** The app's cache directory on the device. */
class CacheDirectory {
    val cacheDirPath: String get() = App.get().context.cacheDir.path

    companion object {
        @JvmField
        val instance = CacheDirectory()
    }
}
