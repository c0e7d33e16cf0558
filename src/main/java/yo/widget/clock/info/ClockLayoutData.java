/*
 * A plain holder with no logic; unset fields keep Java's defaults of zero, null and false.
 */
package yo.widget.clock.info;

/** The clock widget's layout: time, zone, date pattern and the sizes (dp) that fit. */
public class ClockLayoutData {
    public long timeMillis;
    public String timeOffset;
    public String datePattern;
    public boolean hasLocation;
    public String locationName;
    public int dateTextSize;
    public int clockWidth;
    public int dateWidth;
    public boolean compact;
}
