/*
 * Tests the two location download job services and the jobs controller on a started host, with
 * Servers answering the network calls. Each job test puts its inputs into a PersistableBundle and
 * calls onStartJob directly. It then polls Robolectric's shadow until the job reports that it has
 * finished, and reads the result from the shared location model. The last test checks that
 * WorkManager's purge work and the two scheduled location jobs are all pending at once.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import yo.host.App;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, including one that failed, because JUnit always calls @After
        // methods.
        Servers.settle();
    }

    @Test
    public void theLocationInfoJobDownloadsItsLocation() throws Exception {
        Hosts.start();
        PersistableBundle extras = new PersistableBundle();
        // The service reads "resolvedId" and "clientItem" from these extras, and the id is
        // expected to resolve to the name asserted at the end.
        extras.putString("resolvedId", "gn:524901");
        extras.putString("clientItem", "test");
        DownloadLocationInfoJobService service = Robolectric.setupService(DownloadLocationInfoJobService.class);
        // Under the JobService contract, returning true means the work continues in the
        // background, so the test cannot assert right away.
        assertTrue(service.onStartJob(Hosts.jobParameters(3, extras)));
        // Robolectric's service shadow records the call to jobFinished, and waitFor polls that
        // flag until the job has ended.
        Servers.waitFor(() -> Shadows.shadowOf(service).getIsJobFinished());
        assertEquals("Moscow", LocationInfoCollection.geti().get("gn:524901").getName());
    }

    @Test
    public void theGeoLocationJobMakesThePlaceAtItsCoordinatesTheGeoLocation() throws Exception {
        Hosts.start();
        PersistableBundle extras = new PersistableBundle();
        // The position goes in as doubles, and the job is expected to map it to the location id
        // asserted below.
        extras.putDouble("latitude", 52.52);
        extras.putDouble("longitude", 13.40);
        extras.putDouble("altitude", 40);
        extras.putDouble("accuracy", 20);
        extras.putString("clientItem", "test");
        DownloadGeoLocationInfoJobService service = Robolectric.setupService(DownloadGeoLocationInfoJobService.class);
        assertTrue(service.onStartJob(Hosts.jobParameters(1, extras)));
        Servers.waitFor(() -> Shadows.shadowOf(service).getIsJobFinished());
        GeoLocationInfo geo = App.geti().getModel().getLocationManager().getGeoLocationInfo();
        assertEquals("gn:2950159", geo.getLocationId());
        // The tolerance is 0.001 degrees, so the stored point must keep the latitude it was given.
        assertEquals(52.52, geo.getLatitude(), 0.001);
    }

    @Test
    public void theCachePurgeAndBothLocationJobsStayScheduledSideBySide() throws Exception {
        Hosts.start();
        Context context = App.geti().getContext();
        // get() blocks on WorkManager's future until the list for this unique work name is ready.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WeatherCachePurgeWorker.NAME).get();
        assertEquals(1, work.size());
        // Both states are accepted because the worker may already be running when it is queried.
        assertTrue(work.get(0).getState() == WorkInfo.State.ENQUEUED || work.get(0).getState() == WorkInfo.State.RUNNING);

        // Unlike the tests above, these two calls go through the controller, which leaves jobs
        // with the scheduler instead of running them here.
        App.geti().getJobsController().downloadGeoLocationInfo(52.52, 13.40, 40, 20, "test");
        App.geti().getJobsController().downloadLocationInfo("gn:524901", "test");
        Set<String> services = new HashSet<>();
        // WorkManager's own work shows up in this list as a job for SystemJobService, so all three
        // class names are expected.
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        // The found set is the failure message, so a failing run shows which services were
        // actually pending.
        assertTrue(services.toString(), services.containsAll(Arrays.asList(SystemJobService.class.getName(),
            DownloadGeoLocationInfoJobService.class.getName(), DownloadLocationInfoJobService.class.getName())));
    }
}
