package rs.lib.mp.locale;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/** Facts about the current locale. */
public final class LocaleInfo {
    /** The locale's script runs right to left. */
    public static boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    private LocaleInfo() {
    }
}
