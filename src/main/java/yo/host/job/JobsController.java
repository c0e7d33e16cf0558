/*
 * Keeps Android's JobScheduler in step with the app's background needs. These are periodic
 * WeatherJobService jobs for each location and request that the notification, wallpaper and
 * widgets need, plus one-off jobs for downloading geo-location info and location info. updateJobs
 * builds the wanted set of "locationId/requestId" keys, keeps matching pending periodic jobs,
 * cancels other periodic weather jobs and schedules the rest under free ids. startListening runs
 * updateJobs once and reruns it on notification, wallpaper, widget, remote-config and options
 * changes. Job id 1 is the geo job's fixed id; a remote-config flag can disable everything.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.AppLog;
import core.lib.RsSystemContext;

import app.weather.ids.LocationIds;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.StringUtil;

import yo.host.App;
import yo.host.core.AppConfig;
import yo.host.settings.NotificationOptions;
import yo.host.config.RemoteConfig;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInfo;

@TargetApi(value = 21)
public class JobsController {
    /**
     * Counts scheduleJob calls for the process lifetime; it only appears in error logs and
     * reports.
     */
    private static long ourJobCounter;
    private boolean enabled = true;
    /**
     * Recomputed by each updateJobs run: true when the notification's forecast or a "#home" widget
     * of kind 3 or 6 needs the home forecast.
     */
    private boolean forecastRequested = false;
    /**
     * Recomputed by each updateJobs run: true when the notification, the wallpaper or any "#home"
     * widget needs home weather.
     */
    private boolean homeRequested = false;
    /**
     * 900000 ms is 15 minutes; scheduleOngoingWeatherUpdate overwrites it from remote config
     * before each use.
     */
    private long intervalMs = 900000;
    private EventListener<Event> aggressiveBackgroundListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            RemoteConfig remoteConfig = App.geti().getRemoteConfig();
            boolean disabled = false;
            // Scheduling is disabled only when remote config both allows aggressive background
            // download and sets this flag; any other combination re-enables it.
            if (remoteConfig.isAggressiveBackgroundDownloadAllowed() && remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed")) {
                disabled = true;
            }
            enabled = !disabled;
            // Runs after the flag changes, so disabling cancels pending jobs right away.
            JobsController.this.updateJobs();
        }
    };
    private EventListener<Event> ongoingNotificationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("onOngoingNotificationSwitch(), b=" + App.geti().isOngoingNotificationEnabled());
            JobsController.this.updateJobs();
        }
    };
    private EventListener<Event> optionsListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            JobsController.this.updateJobs();
        }
    };
    private EventListener<Event> wallpaperInstalledListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("onWallpaperInstalledSwitch(), b=" + App.geti().isWallpaperInstalled());
            JobsController.this.updateJobs();
        }
    };
    private EventListener<Event> widgetInfosListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("onWidgetInfosChange()");
            JobsController.this.updateJobs();
        }
    };

    /**
     * One wanted weather job; key() must match the key updateJobs builds from a pending job's
     * extras, or matching jobs would not be recognised.
     */
    private static class WeatherRequestKey {
        public String clientItem;
        public String locationId;
        public String requestId;

        public WeatherRequestKey(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
            // A null client item is rejected, so every weather job scheduled from a key carries
            // one in its extras.
            if (clientItem == null) {
                throw new IllegalArgumentException("clientItem must not be null");
            }
        }

        public String key() {
            return this.locationId + "/" + this.requestId;
        }
    }

    public JobScheduler getJobScheduler() {
        return (JobScheduler) App.geti().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Id 1 is the fixed id of the geo-location download job.
     */
    public boolean isGeoLocationJobPending() {
        return findPendingJob(1) != null;
    }

    public void cancelGeoLocationJob() {
        if (findPendingJob(1) != null) {
            getJobScheduler().cancel(1);
            AppLog.log("Pending geo-location-info-download job cancelled");
        }
    }

    /**
     * Each new position replaces any pending geo job, so only the latest coordinates are
     * downloaded; nothing happens while disabled.
     */
    public void downloadGeoLocationInfo(double latitude, double longitude, double altitude, float accuracy, String clientItem) {
        if (this.enabled) {
            if (findPendingJob(1) != null) {
                getJobScheduler().cancel(1);
                AppLog.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" + longitude);
            }
            AppLog.log("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=1");
            JobInfo.Builder jobBuilder = new JobInfo.Builder(1, new ComponentName(App.geti().getContext().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
            // Android lets a persisted job survive reboot only with the RECEIVE_BOOT_COMPLETED
            // permission; scheduleJob handles the failure when that is missing.
            jobBuilder.setPersisted(true);
            // The job waits until any network is
            // available.
            jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            PersistableBundle extras = new PersistableBundle();
            extras.putDouble("latitude", latitude);
            extras.putDouble("longitude", longitude);
            extras.putDouble("altitude", altitude);
            // The float accuracy is widened to double for the bundle.
            extras.putDouble("accuracy", (double) accuracy);
            extras.putString("clientItem", clientItem);
            jobBuilder.setExtras(extras);
            scheduleJob(1, jobBuilder, "downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + App.geti().getContext().getPackageName());
        }
    }

    private int nextJobId(int currentJobId) {
        // Asks the scheduler afresh each call; e.g. nextJobId(2) with ids 3 and 4 pending returns
        // 5.
        return findFreeJobId(currentJobId, getJobScheduler().getAllPendingJobs());
    }

    /**
     * Returns null when the scheduler throws either exception; callers treat null as "pending jobs
     * unknown" and skip their checks instead of failing.
     */
    private List<JobInfo> getAllPendingJobsSafe() {
        try {
            return getJobScheduler().getAllPendingJobs();
        } catch (NullPointerException e) {
            AppLog.error("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped", ", ourJobCounter=" + ourJobCounter + ", stack...\n" + ThrowableUtil.currentStackTrace() + ", caused by...\n" + ThrowableUtil.stackTraceOf(e) + "\nlog...\n" + AppLog.getLogText());
            return null;
        } catch (IllegalArgumentException e) {
            AppLog.error("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped", ", ourJobCounter=" + ourJobCounter + ", stack...\n" + ThrowableUtil.currentStackTrace() + ", caused by...\n" + ThrowableUtil.stackTraceOf(e) + "\nlog...\n" + AppLog.getLogText());
            return null;
        }
    }

    /**
     * Returns the scheduler's result, or 1 when scheduling threw, so no scheduling exception
     * reaches the callers.
     */
    private int scheduleJob(int jobId, JobInfo.Builder jobBuilder, String contextString) {
        ourJobCounter++;
        findPendingJob(jobId);
        int schedule = 1;
        try {
            schedule = getJobScheduler().schedule(jobBuilder.build());
        } catch (IllegalArgumentException iae) {
            // The missing-permission case returns 1 without a report; any other
            // IllegalArgumentException goes to the error reporter with job id, context and
            // counter.
            if (iae.getMessage().contains("RECEIVE_BOOT_COMPLETED")) {
                return 1;
            }
            ErrorReporter.putString("message", "JobsController.scheduleJob(), IllegalArgumentException");
            ErrorReporter.putString("jobId", jobId + "");
            ErrorReporter.putString("contextString", contextString);
            ErrorReporter.putString("ourJobCounter", ourJobCounter + "");
            ErrorReporter.report(iae);
        } catch (IllegalStateException ise) {
            // scheduling failures of this kind are ignored
        }
        String model = Build.MODEL;
        if (schedule <= 0 && !"ZUK Z2121".equals(model)) {
            "Z6".equals(model);
        }
        return schedule;
    }

    /**
     * Schedules one periodic WeatherJobService job; WeatherJobService reads the location, request
     * and client item back from the extras under the same keys.
     */
    private void scheduleOngoingWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) {
            throw new IllegalArgumentException("locationId is null");
        } else if (!StringUtil.isEqual(LocationIds.stripPrefix(locationId), "")) {
            // The remote value is in minutes, e.g. 30 becomes 1800000 ms.
            this.intervalMs = App.geti().getRemoteConfig().getLong("job_controller_update_interval_minutes") * 60000L;
            String resolvedId = App.geti().getModel().getLocationManager().resolveId(locationId);
            LocationInfo info = LocationInfoCollection.geti().getOrNull(resolvedId);
            if (info != null) {
                info.formatTitleWithSubtitle();
                ComponentName componentName = new ComponentName(RsSystemContext.getContext().getPackageName(), WeatherJobService.class.getName());
                JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, componentName);
                jobBuilder.setPersisted(true);
                jobBuilder.setPeriodic(this.intervalMs);
                jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                PersistableBundle extras = new PersistableBundle();
                extras.putString("locationId", locationId);
                extras.putString("requestId", requestId);
                extras.putString("clientItem", clientItem);
                jobBuilder.setExtras(extras);
                scheduleJob(jobId, jobBuilder, "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + App.geti().getContext().getPackageName());
            }
        } else {
            throw new IllegalArgumentException("locationId is an empty string");
        }
    }

    private void updateJobs() {
        List<JobInfo> jobs = getAllPendingJobsSafe();
        // When disabled, every pending job of the app is cancelled, not only the weather jobs.
        if (!this.enabled) {
            if (jobs != null && jobs.size() != 0) {
                for (JobInfo info : jobs) {
                    int id = info.getId();
                    getJobScheduler().cancel(id);
                }
            }
            return;
        }
        AppConfig config = App.geti().getModel();
        HashMap<String, WeatherRequestKey> requests = new HashMap<>();
        boolean notificationEnabled = App.geti().isOngoingNotificationEnabled();
        boolean wallpaperInstalled = App.geti().isWallpaperInstalled();
        String clientItem = null;
        if (wallpaperInstalled) {
            clientItem = "wallpaper";
        }
        // The notification wins over the wallpaper when both are on; with neither, clientItem
        // stays null, but then no home key is created.
        if (notificationEnabled) {
            clientItem = "notification";
        }
        this.homeRequested = false;
        this.forecastRequested = false;
        // Starting at 1 makes findFreeJobId hand out ids from 2 upward, leaving 1 to the geo job.
        int jobId = 1;
        if (notificationEnabled || wallpaperInstalled) {
            this.homeRequested = true;
            WeatherRequestKey current = new WeatherRequestKey("#home", "current", clientItem);
            requests.put(current.key(), current);
            if (NotificationOptions.isForecastEnabled()) {
                this.forecastRequested = true;
                WeatherRequestKey forecast = new WeatherRequestKey("#home", "forecast", clientItem);
                requests.put(forecast.key(), forecast);
            }
        }
        ArrayList<WidgetInfo> widgets = config.getWidgets().getInfos();
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            WidgetInfo widget = widgets.get(i);
            boolean isHome = "#home".equals(widget.locationId);
            if (isHome) {
                this.homeRequested = true;
            }
            String locationId = LocationIds.normalizeId(widget.locationId);
            String currentKey = locationId + "/current";
            WeatherRequestKey current = requests.get(currentKey);
            // An existing entry for the same key keeps its client item, so a notification or
            // wallpaper request is not relabelled "widget" and two widgets for one location share
            // a job.
            requests.put(currentKey, current == null ? new WeatherRequestKey(locationId, "current", "widget") : current);
            int kind = widget.kind;
            // widgets of kinds 3 and 6 also need the forecast
            if (kind == 3 || kind == 6) {
                if (isHome) {
                    this.forecastRequested = true;
                }
                String forecastKey = locationId + "/forecast";
                WeatherRequestKey forecast = requests.get(forecastKey);
                if (forecast == null) {
                    forecast = new WeatherRequestKey(locationId, "forecast", "widget");
                }
                requests.put(forecastKey, forecast);
            }
        }
        if (jobs != null) {
            for (JobInfo info : jobs) {
                // Only periodic WeatherJobService jobs are reconciled; geo and location-info jobs
                // are left alone.
                if (!(WeatherJobService.class.getName().equals(info.getService().getClassName()) && info.isPeriodic())) {
                    continue;
                }
                int id = info.getId();
                PersistableBundle extras = info.getExtras();
                // Built the same way as WeatherRequestKey.key(); a mismatch would cancel and
                // reschedule every weather job on each run.
                String key = extras.getString("locationId") + "/" + extras.getString("requestId");
                // an already scheduled job is kept, the rest of the weather jobs are cancelled
                if (requests.containsKey(key)) {
                    requests.remove(key);
                    continue;
                }
                getJobScheduler().cancel(id);
            }
        }
        for (Map.Entry<String, WeatherRequestKey> entry : requests.entrySet()) {
            WeatherRequestKey value = entry.getValue();
            // Each search starts from the previous id, so new jobs get increasing free ids; e.g.
            // with 2 and 3 pending, the first new job gets 4 and the next 5.
            jobId = findFreeJobId(jobId, jobs);
            scheduleOngoingWeatherUpdate(jobId, value.locationId, value.requestId, value.clientItem);
        }
    }

    /**
     * Returns the first id above jobId that has no pending job, with up to 1000 tries before
     * throwing. A null list returns jobId + 1 without checking pending jobs.
     */
    public int findFreeJobId(int jobId, List<JobInfo> list) {
        if (list == null) {
            return jobId + 1;
        }
        int n = 1000;
        while (true) {
            int i = n - 1;
            // n counts down from 1000, so ids jobId+1 through jobId+1000 are tried before the
            // exception.
            if (n > 0) {
                int nextId = jobId + 1;
                if (findPendingJob(nextId, list) == null) {
                    return nextId;
                }
                jobId = nextId;
                n = i;
            } else {
                throw new RuntimeException("Too many jobs tried, n=" + 1000);
            }
        }
    }

    public JobInfo findPendingJob(int jobId) {
        List<JobInfo> jobs = getAllPendingJobsSafe();
        if (jobs == null) {
            return null;
        }
        return findPendingJob(jobId, jobs);
    }

    public JobInfo findPendingJob(int jobId, List<JobInfo> allJobs) {
        if (allJobs == null) {
            return null;
        }
        // On API 24 and later the scheduler is asked for the single job and the list only serves
        // as a non-null check; older versions scan the list by id.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                return getJobScheduler().getPendingJob(jobId);
            } catch (IllegalArgumentException iae) {
                ErrorReporter.putInt("jobId", jobId);
                ErrorReporter.report(iae);
                return null;
            }
        } else {
            Iterator<JobInfo> it = allJobs.iterator();
            while (it.hasNext()) {
                JobInfo jobInfo = it.next();
                if (jobInfo.getId() == jobId) {
                    return jobInfo;
                }
            }
            return null;
        }
    }

    /**
     * Does nothing when a location-info job for the same resolved id is already pending, so
     * repeated requests collapse into one.
     */
    public void downloadLocationInfo(String resolvedId, String clientItem) {
        AppLog.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + this.enabled);
        if (!this.enabled) {
            return;
        }
        List<JobInfo> jobs = getAllPendingJobsSafe();
        if (jobs != null) {
            for (JobInfo info : jobs) {
                if (!DownloadLocationInfoJobService.class.getName().equals(info.getService().getClassName())
                        || !StringUtil.isEqual(info.getExtras().getString("resolvedId"), resolvedId)) {
                    continue;
                }
                AppLog.log("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
                return;
            }
        }
        // Takes the first free id above 2, from the same pool as the weather jobs.
        int jobId = nextJobId(2);
        AppLog.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);
        if (findPendingJob(jobId) != null) {
            getJobScheduler().cancel(jobId);
            AppLog.log("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }
        JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, new ComponentName(App.geti().getContext().getPackageName(), DownloadLocationInfoJobService.class.getName()));
        jobBuilder.setPersisted(true);
        jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", resolvedId);
        extras.putString("clientItem", clientItem);
        jobBuilder.setExtras(extras);
        scheduleJob(jobId, jobBuilder, "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + App.geti().getContext().getPackageName());
    }

    /**
     * updateJobs runs before subscribing, so the job set is current even if no event ever fires.
     */
    public void startListening() {
        updateJobs();
        AppConfig config = App.geti().getModel();
        App.geti().onOngoingNotificationSwitch.add(this.ongoingNotificationListener);
        App.geti().onWallpaperInstalledSwitch.add(this.wallpaperInstalledListener);
        config.getWidgets().onChange.add(this.widgetInfosListener);
        App.geti().getRemoteConfig().onChange.add(this.aggressiveBackgroundListener);
        Options.getRead().onChange.add(this.optionsListener);
    }

    public boolean isForecastRequested() {
        return this.forecastRequested;
    }

    public boolean isHomeRequested() {
        return this.homeRequested;
    }

    public void rescheduleJobs() {
        // updateJobs reads widgets and location data from the model, so calling this before the
        // model is loaded throws IllegalStateException.
        if (App.geti().isModelLoaded()) {
            AppLog.error("Jobs.rescheduleJobs()", ThrowableUtil.currentStackTrace());
            updateJobs();
            return;
        }
        throw new IllegalStateException("HostModel is not loaded yet");
    }
}
