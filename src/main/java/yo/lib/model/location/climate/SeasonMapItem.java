/*
 * An immutable pair of a start date and a season id; toString writes the date as a zero-padded
 * month and day.
 */
package yo.lib.model.location.climate;

import java.util.Locale;

import rs.lib.mp.time.TimeUtils;

/**
 * One season of a SeasonMap and the date it starts on (month and day read in UTC; 0 for an undated,
 * whole-year season). Its text is the map's own form, "03.10:spring" or "summer".
 */
public final class SeasonMapItem {
    private final long date;
    private final String seasonId;

    public SeasonMapItem(long date, String seasonId) {
        this.date = date;
        this.seasonId = seasonId;
    }

    public SeasonMapItem(SeasonMapItem item) {
        this(item.date, item.seasonId);
    }

    public long getDate() {
        return date;
    }

    public String getSeasonId() {
        return seasonId;
    }

    @Override
    public String toString() {
        if (date == 0L) return seasonId;
        // Locale.ROOT keeps the digits ASCII whatever the device locale; October 1 with "autumn"
        // gives "10.01:autumn".
        return String.format(Locale.ROOT, "%02d.%02d:%s", TimeUtils.getMonth(date), TimeUtils.dayOfMonth(date), seasonId);
    }
}
