/*
 * Registers the forecast widget with the shared WidgetProvider base. It gives each widget instance
 * a ForecastWidgetController and reports kind 3, and it always counts as configured.
 */
package yo.widget.forecast;

import android.content.Context;

import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

/** The forecast widget; configured by ForecastWidgetConfigurationActivity. Its kind needs the forecast. */
public class ForecastWidgetProvider extends WidgetProvider {
    /**
     * The kinds shown are 2 (small), 3 (forecast) and 4 (inspector);
     * ForecastWidgetConfigurationActivity returns this same value.
     */
    public static final int KIND = 3;

    @Override
    protected WidgetController createController(Context context, WidgetInfo info) {
        return new ForecastWidgetController(context, info);
    }

    @Override
    protected int getKind() {
        return KIND;
    }

    @Override
    protected boolean isConfigured() {
        // Always true, whatever the widget's params hold.
        return true;
    }
}
