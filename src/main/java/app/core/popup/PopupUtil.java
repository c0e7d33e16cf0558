package app.core.popup;

import android.widget.PopupWindow;

/** Popup window helpers. */
public final class PopupUtil {
    private PopupUtil() {
    }

    /** Lifts the popup by dp density-independent pixels (it casts a shadow). */
    public static void setElevation(PopupWindow popup, float dp) {
        popup.setElevation(dp * popup.getContentView().getResources().getDisplayMetrics().density);
    }
}
