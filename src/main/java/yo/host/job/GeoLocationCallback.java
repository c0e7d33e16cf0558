/*
 * Handles the result of a search for a recent weather record during geo-location. A missing or
 * invalid record starts a background weather load for "#home", and the done callback fires when
 * that load finishes. The callback fires at once instead when an identical load is already running
 * or when the record is valid. Each path calls the done callback once.
 */
package yo.host.job;

import app.core.AppLog;
import common.core.callback.DoneCallback;

import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.WeatherRecord;

import rs.lib.mp.task.Task2;

import yo.host.App;
import yo.lib.model.location.LocationManager;

class GeoLocationCallback implements WeatherRecord.RecordCallback {
    final DoneCallback doneCallback;
    final String requestId;

    GeoLocationCallback(DownloadGeoLocationInfoJobService service, String requestId, DoneCallback doneCallback) {
        this.requestId = requestId;
        this.doneCallback = doneCallback;
    }

    @Override
    public void run(WeatherRecord record) {
        Task2 task;
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            String recordDump = record != null ? "updated=" + record.isValid() + ", location=" + record.getLocationId() : "null";
            AppLog.log("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + this.requestId + ", record: " + recordDump);
            AppLog.log("request=" + this.requestId + ", good weather record not found, instantly update weather");
        }
        // A null record and an invalid one are treated alike.
        if (record == null || !record.isValid()) {
            WeatherRequest request = App.geti().getModel().getLocationManager().createWeatherRequest("#home", this.requestId);
            request.background = true;
            // This client item tags the load as coming from the geo job, following the "_s" suffix
            // used for background requests.
            request.citem = "geoJob_s";
            // An identical load already in flight makes a second one pointless, so the job is
            // reported done without waiting for it.
            if (WeatherManager.getInstance().hasTask("#home", this.requestId, request.getSelectedProviderId())) {
                this.doneCallback.done();
                return;
            }
            task = new WeatherLoadTask(request);
            task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
            // The listener calls doneCallback when the task finishes, whether or not it failed.
            task.onFinishSignal.add(new WeatherFinishListener(this));
            task.start();
            return;
        }
        this.doneCallback.done();
    }
}
