/*
 * A mutable status record for weather data: a message, loaded and expired flags, a timestamp and
 * an error.
 */
package app.weather.cache;

import rs.lib.mp.RsError;

public final class WeatherState {
    public String message;
    public boolean loaded = false;

    public boolean expired = false;

    public long timestamp = 0L;
    public RsError error = null;

    public final void reset() {
        this.message = null;
        this.loaded = false;
        this.expired = false;
        this.timestamp = 0L;
        this.error = null;
    }

    /**
     * Makes a shallow copy, so the error object is shared with the original.
     */
    @Override
    public final Object clone() {
        WeatherState weatherState = new WeatherState();
        weatherState.message = this.message;
        weatherState.loaded = this.loaded;
        weatherState.expired = this.expired;
        weatherState.timestamp = this.timestamp;
        weatherState.error = this.error;
        return weatherState;
    }
}
