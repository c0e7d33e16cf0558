/*
 * Conversions read the metrics of the given context, or the system's when it is null. The public
 * static density is read once from the system metrics at class load and does not follow later
 * changes.
 */
package core.android.platform.display;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen sizes and conversions between dp and px; a null context uses the system resources. */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    /** The scale of the drawing for a display density (1 for mdpi, 2 for xhdpi…); an unknown density gives 1. */
    public static float getScale(float density) {
        // Example: density 1.5 gives 1.5. A density of 0 or below gives 1.
        return density > 0 ? density : 1f;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 10 dp at density 2 gives 20 px.
        return Math.round(dp * metrics(context).density);
    }

    public static int pxToDp(Context context, int px) {
        // Example: 15 px at density 2 gives round(7.5) = 8.
        return Math.round(px / metrics(context).density);
    }

    /** A dimension resource in dp. */
    public static int getDimensionDp(Context context, int resId) {
        // getDimension returns px. This method needs a non-null context, because it reads the
        // context's own resources before dividing by density.
        return Math.round(context.getResources().getDimension(resId) / metrics(context).density);
    }

    /** The screen's width and height in px. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics m = metrics(context);
        return new int[]{m.widthPixels, m.heightPixels};
    }

    private static DisplayMetrics metrics(Context context) {
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    /** The screen's density (1 for mdpi, 2 for xhdpi…). */
    public static float density = Resources.getSystem().getDisplayMetrics().density;
}
