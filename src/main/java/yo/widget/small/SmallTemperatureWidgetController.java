/*
 * Sets up the shared small-widget controller for the temperature variant by naming its layout and
 * the view ids its roles map to.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetInfo;

/** The small temperature widget: the location's title, temperature and weather icon. */
public class SmallTemperatureWidgetController extends SmallWidgetController {
    public SmallTemperatureWidgetController(Context context, WidgetInfo info) {
        super(context, info, "SmallTemperatureWidgetController");
        // These ids must exist in the layout from getLayoutId, because the base controller fills
        // views by them.
        ViewIds ids = new ViewIds();
        ids.background = R.id.widget_background;
        ids.title = R.id.location_name;
        ids.temperature = R.id.temperature;
        ids.icon = R.id.weather_icon;
        // Set in the constructor so the ids are in place before the controller builds any views.
        setViewIds(ids);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.small_widget_layout;
    }
}
