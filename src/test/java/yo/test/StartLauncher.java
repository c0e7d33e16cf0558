/*
 * Brings the host up in a single Robolectric test. Pending WeatherJobService jobs are started by
 * hand, then the test waits for a cached current-weather record and for the home's location digest
 * to change, and drains background work. It builds a report of the home, its weather, options.json
 * and the pending jobs. The start.name and start.args properties go to WidgetStart, and only when
 * that prints nothing does Screens start an activity.
 */
package yo.test;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weather.cache.WeatherRequest;
import org.robolectric.Robolectric;
import yo.host.job.WeatherJobService;
import app.weather.cache.WeatherManager;
import app.weather.cache2.MomentWeather;
import app.weather.cache2.WeatherRecord;
import yo.host.App;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * What ./start runs: Robolectric's part as the Android host. The replacement servers start, the
 * Application starts the host, the home weather is loaded as its job would, and the host's state
 * is printed. Then the main screen starts from the launcher intent, or with a NAME (./start NAME key=value…)
 * that activity (see Screens).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        Hosts.start();
        App app = App.geti();
        LocationManager manager = app.getModel().getLocationManager();
        String homeId = manager.resolveHomeId();
        // Captured before any job runs, so a later difference shows the home info was replaced.
        String bundledDigest = LocationInfoCollection.geti().get(homeId).serverInfo.getDigest();
        // the system runs the jobs that the host scheduled
        JobScheduler scheduler = (JobScheduler) app.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only WeatherJobService jobs are run; any other pending job is just listed in the report.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(WeatherJobService.class.getName())) continue;
            // The service is created and its onStartJob called with parameters built by
            // Hosts.jobParameters from the job's id and extras, as the system would do.
            Robolectric.setupService(WeatherJobService.class).onStartJob(Hosts.jobParameters(job.getId(), job.getExtras()));
        }
        WeatherRequest request = manager.createWeatherRequest("#home", "current");
        // Fails with "timed out" if no record for the home's current weather appears within ten
        // seconds.
        Servers.waitFor(() -> WeatherManager.getInstance().getCache().findRecord(request, false) != null);
        // a weather answer whose location digest differs makes the host download the home info again
        for (int i = 0; i < 300 && java.util.Objects.equals(bundledDigest, LocationInfoCollection.geti().get(homeId).serverInfo.getDigest()); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Drains what the weather and info loads left queued, so the state read below is final.
        Servers.settle();

        LocationInfo home = LocationInfoCollection.geti().get(homeId);
        WeatherRecord record = WeatherManager.getInstance().getCache().findRecord(request, false);
        StringBuilder out = new StringBuilder("\n== host started ==\n");
        out.append("home: ").append(homeId).append(" ").append(home.getName())
            .append(", time zone ").append(home.getTimeZone())
            .append(java.util.Objects.equals(bundledDigest, home.serverInfo.getDigest()) ? ", bundled info" : ", info from the location server").append("\n");
        // Any other record, including null, is reported as none.
        if (record instanceof MomentWeather) {
            out.append("current weather (").append(record.getProviderId()).append("): ")
                .append(((MomentWeather) record).momentData.temperature.getFloatValue()).append(" °C\n");
        } else {
            out.append("current weather: none\n");
        }
        // File.length gives 0 when the file does not exist.
        java.io.File options = new java.io.File(app.getContext().getFilesDir(), "options.json");
        out.append("options.json: ").append(options.length()).append(" bytes, keys ")
            .append(yo.lib.model.repository.Options.getRead().getKeys()).append("\n");
        // An unset property counts as no NAME.
        String name = System.getProperty("start.name", "");
        // Returns "" unless NAME is a widget provider; in that case it also clears start.name.
        String widget = WidgetStart.run(name, System.getProperty("start.args", ""));
        out.append(widget);
        // Lists whatever JobScheduler still reports as pending at this point.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            out.append("job ").append(job.getId()).append(": ").append(job.getService().getShortClassName())
                .append(" ").append(job.getExtras()).append("\n");
        }
        // with no NAME the launcher's activity starts, as Android starts the app
        if (widget.isEmpty()) out.append(Screens.start(name.isEmpty() ? "yo.activity.MainActivity" : name, System.getProperty("start.args", "")));
        // The whole report is printed in one piece at the end.
        System.out.println(out);
    }
}
