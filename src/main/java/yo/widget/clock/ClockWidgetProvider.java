/*
 * Makes the clock widget's provider create a ClockWidgetController for each widget of its kind.
 */
package yo.widget.clock;

import android.content.Context;

import yo.widget.ClockWidgetController;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

/** The clock widget, on the home location. */
public class ClockWidgetProvider extends WidgetProvider {
    /**
     * Stored as WidgetInfo.kind. getController skips widgets of any other kind, and the kind
     * enters the click intent's request code.
     */
    public static final int KIND = 1;

    @Override
    protected WidgetController createController(Context context, WidgetInfo info) {
        return new ClockWidgetController(context, info);
    }

    @Override
    protected int getKind() {
        return KIND;
    }
}
