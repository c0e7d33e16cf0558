/*
 * Process-wide mutable settings; detectDpiId returns the id that DpiIds.find gives for the display
 * density but does not store it in dpiId.
 */
package lib.base;

import android.content.Context;

import rs.lib.mp.dpi.DpiIds;

/** The density class of the art the screen loads (an index of DpiIds), and the no-ads build switch. */
public final class DpiConfig {
    public static int dpiId = 0;
    public static boolean noAds = false;

    private DpiConfig() {
    }

    public static int detectDpiId(Context context) {
        return DpiIds.find(context.getResources().getDisplayMetrics().density);
    }
}
