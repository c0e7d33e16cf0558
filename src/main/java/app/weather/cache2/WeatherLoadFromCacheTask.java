/*
 * Loads one weather record for a request, first from the in-memory cache and otherwise from a JSON
 * file in the weather cache directory. The constructor and doStart both ask the cache for the
 * record. Only when it is still missing does doStart build a file name from the location, request
 * and provider ids and start an optional disk load. When that load finishes with JSON, the factory
 * builds a record of the right kind, fills it, adds it to the cache and exposes it through
 * getWeather. A missing file ends the task with a null result.
 */
package app.weather.cache2;

import kotlinx.serialization.json.JsonObject;

import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;

import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonDiskLoad;
import rs.lib.mp.task.Task2;

public final class WeatherLoadFromCacheTask extends Task2 {
    public static final WeatherTaskFactory FACTORY = new WeatherTaskFactory();
    private final WeatherRequest request;
    private WeatherRecord weather;

    public static final class WeatherTaskFactory {
        private WeatherTaskFactory() {
        }

        /**
         * Maps the request id to a record type: "nowcasting" and "forecast" both give a
         * ForecastWeather2 and "current" gives a MomentWeather. Any other id throws
         * IllegalArgumentException, even one whose hash matches.
         */
        public final WeatherRecord create(WeatherRequest request) {
            String locationId = request.getLocationId();
            String requestId = request.getRequestId();
            String providerId = request.getProviderId();
            String requestId2 = request.getRequestId();
            // hash codes of "nowcasting", "forecast" and "current"
            int hashCode = requestId2.hashCode();
            if (hashCode == -1409255251) {
                if (!requestId2.equals("nowcasting")) {
                    throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
                }
                return new ForecastWeather2(locationId, requestId, providerId);
            } else if (hashCode == 466733563) {
                if (requestId2.equals("forecast")) {
                    return new ForecastWeather2(locationId, requestId, providerId);
                }
                throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
            } else if (hashCode == 1126940025 && requestId2.equals("current")) {
                return new MomentWeather(locationId, requestId, providerId);
            } else {
                throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
            }
        }
    }

    public WeatherLoadFromCacheTask(WeatherRequest request2) {
        setThreadController(Threads.getThreadController());
        setName("WeatherLoadFromCacheTask, request=" + request2.getRequestId());
        setLabel("Updating weather");
        this.request = request2;
        this.weather = WeatherManager.companion.getWeatherManager().getCache().getRecord(this.request, false);
    }

    /**
     * Skips done() after cancellation, so a load that finishes late does not complete a cancelled
     * task.
     */
    private final void finishIfActive() {
        if (isCancelled()) {
            return;
        }
        done();
    }

    @Override
    protected boolean doNeed() {
        // The constructor already looked in the cache, so a cached record makes the task unneeded.
        return this.weather == null;
    }

    @Override
    protected void doStart() {
        WeatherCache cache = WeatherManager.companion.getWeatherManager().getCache();
        // Checked again because the cache may have been filled after the constructor ran.
        WeatherRecord record = cache.getRecord(this.request, false);
        this.weather = record;
        if (record != null) {
            done();
            return;
        }
        String buildKey = WeatherCache.Companion.fileName(this.request.getLocationId(), this.request.getRequestId(), this.request.getProviderId());
        JsonDiskLoad loader = new JsonDiskLoad("cache://weather/" + buildKey);
        loader.setOptional(true);
        loader.onFinishSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                JsonObject json = loader.getJson();
                if (json == null) {
                    finishIfActive();
                    return;
                }
                WeatherRecord loaded = FACTORY.create(getRequest());
                loaded.load(json);
                cache.addRecord(loaded);
                weather = loaded;
                finishIfActive();
            }
        });
        loader.start();
    }

    public final WeatherRecord getWeather() {
        return this.weather;
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }
}
