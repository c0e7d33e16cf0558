package lib.core.android.util;

import android.content.Context;

import core.android.platform.display.DisplayUtil;

/** Icon sizes in px from dp. */
public final class IconStyles {
    private IconStyles() {
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtil.dpToPx(context, dp);
    }
}
