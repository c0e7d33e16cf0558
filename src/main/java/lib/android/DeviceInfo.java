/*
 * Works out device traits once, in a static initializer, from the app context: density, tablet,
 * TV, desktop and whether notification titles are dark. Callers read the public static fields
 * directly, and this class never recomputes them. If no context is available when the class loads,
 * the fields keep their defaults (density 1, flags false). getScreenWidth instead reads the live
 * metrics on each call.
 */
package lib.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;

import yo.host.App;

/** What the device is (tablet, TV, desktop) and its display, read from the app's context when the class loads. */
public final class DeviceInfo {
    /** The display density, 1 for mdpi. */
    public static float density = 1f;
    public static boolean isTablet;
    public static boolean isTv;
    public static boolean isDesktop;
    /** Whether the system draws notification text dark (on a light background). */
    public static boolean isNotificationTextDark;

    static {
        Context context = null;
        try {
            context = App.get().getContext();
        } catch (IllegalStateException e) {
            // the app is not created: the defaults stay
        }
        if (context != null) {
            Configuration config = context.getResources().getConfiguration();
            PackageManager pm = context.getPackageManager();
            UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            density = context.getResources().getDisplayMetrics().density;
            // The smallest width ignores orientation, so a 600 dp tablet counts in portrait and in
            // landscape alike.
            isTablet = config.smallestScreenWidthDp >= 600;
            isTv = (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            isDesktop = (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK
                || pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
            isNotificationTextDark = isDark(notificationTextColor(context));
        }
    }

    private DeviceInfo() {
    }

    /** The current screen width in px. */
    public static int getScreenWidth() {
        // Read fresh on each call, so it follows rotation; it needs App.get() to work at call
        // time.
        DisplayMetrics metrics = App.get().getContext().getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private static int notificationTextColor(Context context) {
        // Uses the platform's Material notification title style; if that yields no colour, white
        // is used, which counts as light.
        TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification_Title,
            new int[]{android.R.attr.textColor});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    private static boolean isDark(int color) {
        // White gives 255, pure red about 76 (dark); mid grey 128 is not below 128, so it counts
        // as light.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 128;
    }

    /** Error calls are logged (the main screen turns it off at its start). */
    public static boolean logErrorCallEnabled = true;
}
