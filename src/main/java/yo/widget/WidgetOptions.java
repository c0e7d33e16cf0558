/*
 * Holds a widget's minimum and maximum width and height, built from explicit values or from a
 * launcher options bundle.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/** A widget's size range in dp, as the launcher reports it in the widget's options. */
public class WidgetOptions implements Cloneable {
    public int minWidth;
    public int maxWidth;
    public int minHeight;
    public int maxHeight;

    public WidgetOptions(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public WidgetOptions(Bundle options) {
        // Missing keys read as 0, so an empty bundle gives all zeros. The arguments go in the
        // order min width, min height, max width, max height, which differs from the field order.
        this(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
    }

    @Override
    public WidgetOptions clone() {
        // A plain copy of the four fields.
        return new WidgetOptions(minWidth, minHeight, maxWidth, maxHeight);
    }

    @Override
    public String toString() {
        return "minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight;
    }
}
