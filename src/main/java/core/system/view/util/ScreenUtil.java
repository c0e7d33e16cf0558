/*
 * Reads the orientation and navigation bar height from a context's resources on every call,
 * caching nothing.
 */
package core.system.view.util;

import android.content.Context;
import android.content.res.Resources;

/** The screen's orientation and the navigation bar's size. */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** The navigation bar's height in px, 0 when the system names none. */
    public static int getNavigationBarSize(Context context) {
        Resources res = context.getResources();
        // The framework dimen is looked up by name; id 0 means it is not defined, which gives 0 px
        // rather than a failing lookup.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
