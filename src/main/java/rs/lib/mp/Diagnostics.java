/*
 * Builds report text: device model, SDK level, locale and connectivity on one line, then the
 * calling stack.
 */
package rs.lib.mp;

import android.os.Build;

/** What a report tells of the device and the app's state. */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static String getDetails() {
        // The stack comes from StackTrace.current(), so its frames start inside this method.
        return "sdk=" + Build.VERSION.SDK_INT + ", device=" + Build.MODEL + ", locale=" + rs.lib.mp.locale.RsLocale.getLocale()
                + ", network=" + rs.lib.mp.network.NetworkManager.isConnected() + "\n" + StackTrace.current();
    }
}
