/*
 * JobService that runs the periodic weather jobs JobsController schedules. It reads the location,
 * request and client item from the job extras and checks whether a valid weather record already
 * exists; if not, it starts a background WeatherLoadTask. onStartJob defers the work to startJob
 * and returns true, so each handled path must end in jobFinished. pendingJobs maps a job id to its
 * running task, so onStopJob can cancel it and the finish listener can report the outcome. Broken
 * extras lead to rescheduleJobs on the controller.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import app.core.AppLog;
import app.core.platform.device.IntentLauncher;

import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.WeatherRecord;

import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.host.App;
import yo.host.config.RemoteConfig;
import yo.lib.model.location.LocationManager;

@TargetApi(value = 21)
public class WeatherJobService extends JobService {
    /**
     * Filled by loadWeather just before a task starts and emptied by onJobFinished or onStopJob; a
     * second start with the same id replaces the entry.
     */
    private HashMap<Integer, JobItem> pendingJobs = new HashMap<>();

    private static class JobItem {
        public JobParameters parameters;
        public WeatherLoadTask task;
    }

    public void startJob(final JobParameters parameters) {
        final String clientItem;
        final String requestId;
        final String locationId;
        final int jobId = parameters.getJobId();
        PersistableBundle extras = parameters.getExtras();
        try {
            // An empty bundle triggers a reschedule but processing goes on; the null location
            // check below then ends the job.
            if (extras.isEmpty()) {
                AppLog.error("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                App.geti().getJobsController().rescheduleJobs();
            }
        } catch (NullPointerException e) {
            AppLog.error("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            App.geti().getJobsController().rescheduleJobs();
        }
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        } catch (NullPointerException e) {
            AppLog.error("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + AppLog.getLogText() + "\ncaused by...\n" + ThrowableUtil.stackTraceOf(e));
            App.geti().getJobsController().rescheduleJobs();
            jobFinished(parameters, false);
            return;
        }
        // A missing location finishes the job without asking Android to retry, since
        // rescheduleJobs has just rebuilt the job set.
        if (locationId == null) {
            AppLog.error("Jobs.WeatherJobService.onStartJob(), locationId=null", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + AppLog.getLogText());
            App.geti().getJobsController().rescheduleJobs();
            jobFinished(parameters, false);
        } else if (requestId == null) {
            // A missing request id or an unresolvable location throws instead of finishing the
            // job.
            throw new RuntimeException("requestId is null, locationId=" + locationId);
        } else if (App.geti().getModel().getLocationManager().resolveId(locationId) != null) {
            LocationManager locationManager = App.geti().getModel().getLocationManager();
            WeatherRequest request = locationManager.createWeatherRequest(locationId, requestId);
            // For a geo home, the cache lookup is replaced by an asynchronous search for a
            // transient record whose callback either finishes the job or loads weather.
            if ("#home".equals(locationId) && locationManager.isGeoLocationEnabled()) {
                locationManager.findBestTransientWeatherRecord(true, requestId, new WeatherRecord.RecordCallback() {
                    @Override
                    public void run(WeatherRecord record) {
                        if (record == null || !record.isValid()) {
                            WeatherJobService.this.loadWeather(parameters, locationId, requestId, clientItem);
                        } else {
                            WeatherJobService.this.jobFinished(parameters, false);
                        }
                    }
                });
                return;
            }
            WeatherRecord updatedWeatherRecord = WeatherManager.getInstance().getCache().findRecord(request, false);
            // A valid cached record means no download, so the job finishes without a retry.
            if (updatedWeatherRecord == null || !updatedWeatherRecord.isValid()) {
                loadWeather(parameters, locationId, requestId, clientItem);
            } else {
                jobFinished(parameters, false);
            }
        } else {
            throw new RuntimeException("resolvedId is null, locationId=" + locationId);
        }
    }

    /**
     * Finishes at once when the same load is already running; otherwise registers the job and
     * starts a background load whose outcome ends it.
     */
    private void loadWeather(JobParameters parameters, String locationId, String requestId, String clientItem) {
        LocationManager locationManager = App.geti().getModel().getLocationManager();
        int jobId = parameters.getJobId();
        WeatherRequest request = locationManager.createWeatherRequest(locationId, requestId);
        boolean loading = WeatherManager.getInstance().hasTask(locationId, requestId, request.getSelectedProviderId());
        AppLog.log("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + loading);
        if (loading) {
            jobFinished(parameters, false);
            return;
        }
        JobItem item = new JobItem();
        item.parameters = parameters;
        // Registered before the task starts, so onStopJob can find and cancel it.
        this.pendingJobs.put(jobId, item);
        request.background = true;
        // Example: the client item "widget" becomes "widget_s".
        request.citem = clientItem + "_s";
        WeatherRecord record = WeatherManager.getInstance().getCache().findRecord(request, false);
        String providerId = request.getSelectedProviderId();
        // Without a selected provider, the cached record's provider decides whether the background
        // limit applies.
        if (providerId == null && record != null) {
            providerId = record.getProviderId();
        }
        RemoteConfig remoteConfig = App.geti().getRemoteConfig();
        if (remoteConfig.shouldLimitBackgroundWeather(providerId) && App.geti().isOngoingNotificationEnabled()) {
            boolean isScreenOff = !IntentLauncher.isScreenOn(getApplicationContext());
            AppLog.log("WeatherJobService.isScreenOff=" + isScreenOff);
            // maxAgeMs is set to the remote delay only when the limit applies, the ongoing
            // notification is on and the screen is off.
            if (isScreenOff) {
                request.maxAgeMs = remoteConfig.getLong("limit_background_weather_delay_ms");
                AppLog.log("WeatherJobService.downloadDelay=" + request.maxAgeMs + ", clientItem=" + clientItem);
            }
        }
        WeatherLoadTask task = new WeatherLoadTask(request);
        item.task = task;
        task.setName(task.getName() + ", from WeatherJobService");
        task.onFinishSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
                task.getError();
                task.onFinishSignal.remove(this);
                // A cancelled task was stopped by onStopJob, which already removed the entry and
                // declined a retry, so nothing is reported; a failed load asks for a reschedule.
                if (!task.isCancelled()) {
                    WeatherJobService.this.onJobFinished(jobId, task.getError() != null);
                }
            }
        });
        task.start();
    }

    private void onJobFinished(int jobId, boolean needsReschedule) {
        final JobItem jobItem = this.pendingJobs.remove(Integer.valueOf(jobId));
        // The entry is missing when onStopJob ran first; the error is logged and jobFinished is
        // not called.
        if (jobItem == null) {
            AppLog.error("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + AppLog.getLogText());
            return;
        }
        // jobFinished is posted through callLater rather than called inside the task's finish
        // event.
        App.geti().callLater(() -> {
            WeatherJobService.this.jobFinished(jobItem.parameters, needsReschedule);
            return null;
        });
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        jobParams.getJobId();
        App.geti().runLater(() -> startJob(jobParams));
        // Returning true tells Android the work goes on after return; startJob runs later on the
        // app's queue.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        int jobId = params.getJobId();
        // Cancelling makes the task's finish listener skip onJobFinished; returning false asks
        // Android not to reschedule.
        JobItem item = this.pendingJobs.remove(Integer.valueOf(jobId));
        if (!(item == null || item.task == null)) {
            item.task.cancel();
        }
        return false;
    }
}
