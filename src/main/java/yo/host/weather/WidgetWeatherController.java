/*
 * Holds a weather-load signal and, in memory only, each widget's day index in a SparseIntArray
 * keyed by widget id.
 */
package yo.host.weather;

import android.util.SparseIntArray;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** The widgets' weather: onWeatherLoad (WeatherLoadEvent) and each forecast widget's selected day. */
public class WidgetWeatherController {
    public final Signal<Event> onWeatherLoad = new Signal<>();
    private final SparseIntArray selectedDays = new SparseIntArray();

    public int getSelectedDay(int widgetId) {
        // A widget whose day was never set reads as day 0.
        return selectedDays.get(widgetId, 0);
    }

    public void setSelectedDay(int widgetId, int day) {
        selectedDays.put(widgetId, day);
    }
}
