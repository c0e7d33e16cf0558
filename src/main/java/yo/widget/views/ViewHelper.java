/*
 * Thin wrappers that queue view calls on RemoteViews, either by unit or by setter name, so the
 * host applies them to its views.
 */
package yo.widget.views;

import android.util.TypedValue;
import android.widget.RemoteViews;

/** Sets view properties through RemoteViews by the views' own setter names. */
public class ViewHelper {
    /** Text size in dp. */
    public static void setTextSize(RemoteViews views, int viewId, float sizeDp) {
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    /** Text size in px. */
    public static void setSecondaryTextSize(RemoteViews views, int viewId, float sizePx) {
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
        // setInt names the view method, so the target view must have a setter of that name taking
        // an int.
        views.setInt(viewId, "setBackgroundColor", color);
    }

    /** Alpha of an ImageView, 0..255. */
    public static void setAlpha(RemoteViews views, int viewId, int alpha) {
        views.setInt(viewId, "setImageAlpha", alpha);
    }

    public static void setTintColor(RemoteViews views, int viewId, int color) {
        // Passes an ARGB int to setColorFilter on an ImageView.
        views.setInt(viewId, "setColorFilter", color);
    }
}
