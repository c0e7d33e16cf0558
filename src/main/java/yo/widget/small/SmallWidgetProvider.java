/*
 * Registers the small temperature widget with the shared WidgetProvider base. It gives each
 * instance a SmallTemperatureWidgetController and reports kind 2.
 */
package yo.widget.small;

import android.content.Context;

import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

/** The small temperature widget, on the home location. */
public class SmallWidgetProvider extends WidgetProvider {
    public static final int KIND = 2;

    @Override
    protected WidgetController createController(Context context, WidgetInfo info) {
        return new SmallTemperatureWidgetController(context, info);
    }

    @Override
    protected int getKind() {
        // Unlike the forecast and inspector providers, isConfigured is not overridden here, so the
        // base class decides.
        return KIND;
    }
}
