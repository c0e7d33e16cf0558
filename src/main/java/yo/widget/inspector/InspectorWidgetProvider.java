/*
 * Registers the inspector widget with the shared WidgetProvider base. It gives each widget
 * instance an InspectorWidgetController and reports kind 4, and it always counts as configured.
 */
package yo.widget.inspector;

import android.content.Context;

import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

/** The inspector widget (the current weather in detail); configured by InspectorWidgetConfigurationActivity. */
public class InspectorWidgetProvider extends WidgetProvider {
    /**
     * Differs from the small (2) and forecast (3) kinds; the configuration activity returns this
     * same value.
     */
    public static final int KIND = 4;

    @Override
    protected WidgetController createController(Context context, WidgetInfo info) {
        return new InspectorWidgetController(context, info);
    }

    @Override
    protected int getKind() {
        return KIND;
    }

    @Override
    protected boolean isConfigured() {
        // Always true, whatever the widget's info holds.
        return true;
    }
}
