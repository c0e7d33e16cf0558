/*
 * Extends DayRemoteView with the icon index that ForecastView turns into an icon offset; -1 hides
 * the icon.
 */
package yo.widget.forecast.layout;

/** A forecast slot's cell; iconIndex is the icon's drawable (the icon set's first icon plus the picked offset), -1 for none. */
public class ForecastCell extends DayRemoteView {
    public int iconIndex = -1;
}
