/*
 * A single callback that ForecastView calls to get each day cell's PendingIntent.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/** The click intent of a day cell: item is the day index, open opens the main activity at that day. */
public interface ClickIntentFactory {
    /**
     * ForecastView passes open as false and day as the day's local start converted to GMT.
     */
    PendingIntent create(int item, boolean open, LocationInfo info, long day);
}
