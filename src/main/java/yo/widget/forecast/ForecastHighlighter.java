/*
 * Decides each forecast slot's click intent and highlight. ForecastView hands it to
 * ForecastItemsBuilder as the detail provider.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/** A forecast slot's highlight and click intent; the current moment's slot opens the main activity. */
public interface ForecastHighlighter {
    PendingIntent createIntent(int slotIndex, boolean currentMoment, LocationInfo info, long time);

    /** Whether the slot is highlighted: the current moment's is, and its cell shows its image. */
    default boolean isHighlighted(int slotIndex, boolean currentMoment, LocationInfo info, long time) {
        // The default looks only at currentMoment and ignores the slot index, location and time.
        return currentMoment;
    }
}
