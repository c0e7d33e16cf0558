package lib.core.android.util;

import android.content.Context;

import core.android.platform.display.DisplayUtil;

/** Sizes of icons and views, between dp and px of the display. */
public final class IconStyles {
    private IconStyles() {
    }

    public static int dpToPx(Context context, int dp) {
        return DisplayUtil.dpToPx(context, dp);
    }
}
