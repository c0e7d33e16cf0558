/*
 * Reads the location, day and time a launch intent carries into the LaunchInfo fields, and rejects
 * extras that don't parse.
 */
package yo.activity;

import android.content.Intent;

import rs.lib.mp.time.TimeUtils;

/**
 * The launch read from an intent's extras: "locationId", a "date" (yyyy-MM-dd) that sets the day
 * and a "time" that sets the moment, as the widgets put them.
 */
public class AppReadyInput extends LaunchInfo {
    public void parse(Intent intent) throws YoActivityInputException {
        // A null intent leaves every field as it was, psiAllowed included.
        if (intent == null) return;
        locationId = intent.getStringExtra("locationId");
        String date = intent.getStringExtra("date");
        if (date != null) {
            localDay = TimeUtils.parseGmt(date);
            // An unreadable date throws before the time is read; locationId has already been
            // stored by then.
            if (TimeUtils.isUnset(localDay)) throw new YoActivityInputException("bad date: " + date);
        }
        String time = intent.getStringExtra("time");
        if (time != null) {
            localTime = TimeUtils.parseTime(time);
            if (TimeUtils.isUnset(localTime)) throw new YoActivityInputException("bad time: " + time);
            // A time overrides any date: with both given, localDay ends as the day start of the
            // time.
            localDay = TimeUtils.getDayStart(localTime);
        }
        // A launch for a given place or moment comes from a widget or a notification: no offer then.
        psiAllowed = locationId == null && date == null && time == null;
    }
}
