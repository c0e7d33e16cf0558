/*
 * Measures how much room the clock's date line takes. It formats the current time with datePattern
 * in the timeOffset zone and measures that text's pixel width at textSize.
 */
package yo.widget.clock.info;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.mp.time.TimeUtils;

/**
 * The clock's date line: measures the date in datePattern at textSize (px) in the timeOffset zone.
 * ClockWidgetLayout adds measureHeight() to the width the line needs, so it answers the line's extent
 * along the widget's width.
 */
public class ClockView {
    public float textSize;
    public String datePattern;
    /** A zone such as "GMT+3". */
    public String timeOffset;
    private final ClockTextMeasurer measurer;

    public ClockView(Context context) {
        measurer = new ClockTextMeasurer(context);
    }

    public int measureHeight() {
        // A null offset falls back to GMT, and Java's TimeZone also answers GMT for an ID it does
        // not recognise.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeOffset == null ? "GMT" : timeOffset));
        calendar.setTimeInMillis(TimeUtils.now());
        // The measurer is set on every call, so a changed textSize takes effect on the next
        // measure.
        measurer.textSize = textSize;
        return measurer.measureWidth(DateFormat.format(datePattern, calendar).toString());
    }
}
