/*
 * Downloads the location info for the id in the job's extras, deferred through the app, and
 * reports the outcome to the scheduler when the download finishes.
 */
package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import app.core.AppLog;
import yo.host.App;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/** Downloads the info of one location (the job's "resolvedId") in the background. */
public class DownloadLocationInfoJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String resolvedId = extras.getString("resolvedId");
        // Without an id there is nothing to download, and returning false tells the scheduler the
        // job is already over.
        if (resolvedId == null) return false;
        // The rest runs later, so true is returned and the job stays open until jobFinished.
        App.geti().runLater(() -> {
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
            request.isBackground = true;
            request.clientItem = extras.getString("clientItem");
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, App.geti().getModel().getLocationManager());
            task.onFinishSignal.add(e -> {
                AppLog.log("DownloadLocationInfoJobService, finished, id=" + resolvedId + ", error=" + task.getError());
                // An error asks for a reschedule; success ends the job.
                jobFinished(params, task.getError() != null);
            });
            task.start();
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped by the system is not rescheduled.
        return false;
    }
}
