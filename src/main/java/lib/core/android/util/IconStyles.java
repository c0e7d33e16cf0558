/*
 * Static sizing helpers for widget icons and text: the conversions delegate to DisplayUtil, and
 * getStyleLimit counts how many forecast cells fit across the screen.
 */
package lib.core.android.util;

import android.content.Context;

import core.android.platform.display.DisplayUtil;
import yo.app.R;

/** Sizes for the widgets' icons and texts: dp and px through DisplayUtil. */
public class IconStyles {
    public static int dpToPx(Context context, float dp) {
        return DisplayUtil.dpToPx(context, dp);
    }

    public static int pxToDp(Context context, int px) {
        return DisplayUtil.pxToDp(context, px);
    }

    public static int dimenToDp(Context context, int dimenId) {
        return DisplayUtil.getDimensionDp(context, dimenId);
    }

    /** How many forecast cells of an icon style fit across the screen; none for no style (-1). */
    public static int getStyleLimit(Context context, int iconStyle) {
        if (iconStyle < 0) return 0;
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        // E.g. 1080 px over 200 px cells gives 5; any style of 0 or more gives the same count, and
        // a cell width of 0 is taken as 1.
        return context.getResources().getDisplayMetrics().widthPixels / Math.max(1, cellWidth);
    }
}
