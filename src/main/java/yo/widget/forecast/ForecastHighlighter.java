package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/** The click intent of a forecast slot; the current moment's slot opens the main activity. */
public interface ForecastHighlighter {
    PendingIntent isHighlighted(int slotIndex, boolean currentMoment, LocationInfo info, long time);
}
