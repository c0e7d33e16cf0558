/*
 * A time span with its weather, linked to a following interval through next, with text output for
 * logs.
 */
package app.weather.cache;

import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.util.TextUtil;

public final class WeatherInterval {
    private long endTime;
    private long startTime;

    public WeatherInterval next;
    public long offsetMs;
    public String source;
    private MomentWeatherData weather = new MomentWeatherData();

    public WeatherInterval() {
    }

    /**
     * Copies start, end and the next link, and shares the same weather object rather than copying
     * it, so changes made through either interval show in both. offsetMs and source are left at
     * their defaults.
     */
    public WeatherInterval(WeatherInterval weatherInterval) {
        this.startTime = weatherInterval.startTime;
        this.endTime = weatherInterval.endTime;
        this.next = weatherInterval.next;
        this.weather = weatherInterval.weather;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final MomentWeatherData getWeather() {
        return this.weather;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("start=");
        sb.append(TimeUtils.formatReadable(this.startTime));
        sb.append("\nend=");
        sb.append(TimeUtils.formatReadable(this.endTime));
        sb.append("\nweather...\n");
        sb.append(TextUtil.INSTANCE.indent(this.weather.toString()));
        return sb.toString();
    }

    /**
     * Includes only the next interval's own description, not the chain beyond it, because describe
     * does not follow next.
     */
    @Override
    public String toString() {
        String text = describe();
        WeatherInterval weatherInterval = this.next;
        if (weatherInterval != null) {
            StringBuilder sb = new StringBuilder(text);
            sb.append("\nnext...\n");
            sb.append(TextUtil.INSTANCE.indent(weatherInterval.describe()));
            text = sb.toString();
        }
        return text;
    }
}
