package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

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
        Servers.settle();
    }

    @Test
    public void theLocationInfoJobDownloadsItsLocation() throws Exception {
        Hosts.start();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", "gn:524901");
        extras.putString("clientItem", "test");
        DownloadLocationInfoJobService service = Robolectric.setupService(DownloadLocationInfoJobService.class);
        assertTrue(service.onStartJob(Hosts.jobParameters(3, extras)));
        Servers.waitFor(() -> Shadows.shadowOf(service).getIsJobFinished());
        assertEquals("Moscow", LocationInfoCollection.geti().get("gn:524901").getName());
    }

    @Test
    public void theGeoLocationJobMakesThePlaceAtItsCoordinatesTheGeoLocation() throws Exception {
        Hosts.start();
        PersistableBundle extras = new PersistableBundle();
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
        assertEquals(52.52, geo.getLatitude(), 0.001);
    }

    @Test
    public void theHostSchedulesTheDailyCachePurge() throws Exception {
        Hosts.start();
        List<WorkInfo> work = WorkManager.getInstance(App.geti().getContext())
            .getWorkInfosForUniqueWork(WeatherCachePurgeWorker.NAME).get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getState() == WorkInfo.State.ENQUEUED || work.get(0).getState() == WorkInfo.State.RUNNING);
    }
}
