/*
 * Defers the job's work to the app and keeps the job open until it ends. It downloads the location
 * info for the job's coordinates and, on success, updates the geo-location and runs two weather
 * lookups whose completions are counted. A failed download asks the scheduler to retry; the job
 * ends as done only after both lookups report back.
 */
package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import app.core.AppLog;
import yo.host.App;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * For a new geo-location: downloads the place at the job's coordinates, makes it the geo-location
 * and then updates the home weather (current and forecast) unless a valid record is near.
 */
public class DownloadGeoLocationInfoJobService extends JobService {
    private static final String[] REQUEST_IDS = {"current", "forecast"};

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // Deferred with runLater, so onStartJob returns true at once and the job stays open until
        // jobFinished.
        App.geti().runLater(() -> {
            // No location id is given; the place is looked up by the coordinates set below.
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
            request.latitude = extras.getDouble("latitude");
            request.longitude = extras.getDouble("longitude");
            request.isBackground = true;
            request.clientItem = extras.getString("clientItem");
            LocationManager manager = App.geti().getModel().getLocationManager();
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
            task.onFinishSignal.add(e -> {
                // A failed download, or one with no info, is rescheduled by passing true, and the
                // geo-location is left unchanged.
                if (task.getError() != null || task.getInfo() == null) {
                    AppLog.log("DownloadGeoLocationInfoJobService, error=" + task.getError());
                    jobFinished(params, true);
                    return;
                }
                GeoLocationInfo geo = manager.getGeoLocationInfo();
                // The geo-location takes the job's own coordinates, altitude and accuracy plus the
                // downloaded location's id, and apply() commits them.
                geo.setCoordinates(request.latitude, request.longitude);
                geo.setAltitude(extras.getDouble("altitude"));
                geo.setAccuracy((float) extras.getDouble("accuracy"));
                geo.setLocationId(task.getInfo().getId());
                geo.apply();
                // A one-element array holds the count so the lambdas can change it. It starts at
                // 2, and the second completion brings it to 0 and ends the job.
                int[] pending = {REQUEST_IDS.length};
                for (String requestId : REQUEST_IDS) {
                    manager.findBestTransientWeatherRecord(true, requestId, new GeoLocationCallback(this, requestId, () -> {
                        if (--pending[0] == 0) jobFinished(params, false);
                    }));
                }
            });
            task.start();
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
