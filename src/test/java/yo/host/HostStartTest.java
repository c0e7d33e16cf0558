/*
 * Checks the host's start and its persistence: the load task, the home id, options.json written to
 * disk, the scheduled weather job and that job's work. Hosts.start() runs the host load and
 * returns its task. Servers.settle() waits for background writes and loads before the file or the
 * cache is read. Options.instantiate() re-reads options.json, and a second Hosts.start() then acts
 * as a restart.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.WeatherRecord;
import yo.host.core.HostLoadTask;
import yo.host.job.WeatherJobService;
import yo.host.settings.GeneralOptions;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    @Test
    public void theHostStartsReadsAndWritesItsOptionsAndSchedulesJobs() throws Exception {
        HostLoadTask task = Hosts.start();
        // The task's error is the message, so a failed start shows why.
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertTrue(App.geti().isModelLoaded());
        LocationManager manager = App.geti().getModel().getLocationManager();
        assertEquals("2640729", manager.resolveHomeId());

        GeneralOptions.setGmtCorrectionMinutes(30);
        // Settling waits for the option change to be written before the file is read.
        Servers.settle();
        File options = new File(App.geti().getContext().getFilesDir(), "options.json");
        String written = new String(Files.readAllBytes(options.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("serverUrl"));
        assertTrue(written, written.contains("unitSystem"));
        assertTrue(written, written.contains("gmtCorrectionMinutes"));

        JobScheduler scheduler = (JobScheduler) App.geti().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertFalse(jobs.isEmpty());
        // Among the pending jobs there must be one whose service is WeatherJobService.
        assertTrue(jobs.stream().anyMatch(j -> j.getService().getClassName().equals(WeatherJobService.class.getName())));
    }

    @Test
    public void theWeatherJobLoadsWeatherForItsLocation() throws Exception {
        Hosts.start();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("locationId", "#home");
        extras.putString("requestId", "current");
        extras.putString("clientItem", "test");
        WeatherJobService service = Robolectric.setupService(WeatherJobService.class);
        // onStartJob returns true, so the job goes on working after the call; the waits below see
        // its record become valid and the job finish.
        assertTrue(service.onStartJob(Hosts.jobParameters(7, extras)));

        LocationManager manager = App.geti().getModel().getLocationManager();
        WeatherRequest request = manager.createWeatherRequest("#home", "current");
        Servers.waitFor(() -> {
            WeatherRecord record = WeatherManager.getInstance().getCache().findRecord(request, false);
            // findRecord with false may return null before the load ends, hence the null check.
            return record != null && record.isValid();
        });
        Servers.waitFor(() -> Shadows.shadowOf(service).getIsJobFinished());
    }

    @Test
    public void anOptionSurvivesARestart() throws Exception {
        Hosts.start();
        GeneralOptions.setGmtCorrectionMinutes(90);
        Servers.settle();
        // After Options is instantiated again, GeneralOptions reads 0 until Hosts.start loads the
        // file, which brings back 90.
        Options.instantiate(new File(App.geti().getContext().getFilesDir(), "options.json").getPath());
        assertEquals(0, GeneralOptions.getGmtCorrectionMinutes());

        Hosts.start();
        assertEquals(90, GeneralOptions.getGmtCorrectionMinutes());
    }

    @Test
    public void aProviderChosenAfterTheProviderMigrationSurvivesRestarts() throws Exception {
        File options = new File(App.get().getContext().getFilesDir(), "options.json");
        // The options file is written before the host starts: the debug server URL from
        // Servers.start and an empty location list with owm as geoLocation's current provider.
        Files.write(options.toPath(), ("{\"debug\": {\"serverUrl\": \"" + Servers.start() + "\"},"
            + " \"favoriteLocations\": {\"location\": [], \"geoLocation\": {\"currentProviderId\": \"owm\"}}}").getBytes(StandardCharsets.UTF_8));
        Hosts.start();
        Servers.settle();
        assertEquals("owm", WeatherManager.geti().getSelectedProviderId("current"));
        WeatherManager.geti().setProviderId("current", "yrno");
        // Two restart rounds check that yrno is kept on every later start, not only on the first
        // start after the file was written.
        for (int i = 0; i < 2; i++) {
            Servers.settle();
            Options.instantiate(options.getPath());
            Hosts.start();
            Servers.settle();
            assertEquals("yrno", WeatherManager.geti().getSelectedProviderId("current"));
        }
    }
}
