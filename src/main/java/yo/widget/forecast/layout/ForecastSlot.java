/*
 * Plain holder for a single slot's time.
 */
package yo.widget.forecast.layout;

/** One slot of the forecast day: its GMT time. */
public class ForecastSlot {
    public long time;
}
