/*
 * Checks the weather report path from dialog to worker. Picking a condition in
 * ReportWeatherDialogFragment writes it to the weather manager's user cache. Sending then queues
 * one unique "SendWeatherWorker" job, and that job's stored input, fed to ReportWeatherWorker by
 * hand, ends in success. A second test round-trips a WeatherReportRequest through its input Data
 * and shows that a report older than its max age ends cancelled. Each test starts the host itself,
 * and tearDown waits for the test servers to settle so pending work does not spill into the next
 * test.
 */
package yo.host.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.weather.cache.WeatherCache;
import app.weather.cache.WeatherManager;
import rs.lib.mp.time.TimeUtils;
import yo.app.R;
import yo.host.App;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class ReportWeatherTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /**
     * Runs ReportWeatherWorker outside WorkManager. It wraps the given input in WorkerParameters
     * with a random id and no tags, then calls startWork directly. It blocks until the future is
     * done, so callers can read success, failure or cancellation at once.
     */
    private static ListenableFuture<ListenableWorker.Result> run(Data input) throws Exception {
        Context context = App.geti().getContext();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
        ListenableFuture<ListenableWorker.Result> future = new ReportWeatherWorker(context, params).startWork();
        Servers.waitFor(future::isDone);
        return future;
    }

    @Test
    public void theDialogKeepsTheReportInTheUserCacheAndTheWorkerSendsIt() throws Exception {
        Hosts.start();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        ReportWeatherDialogFragment dialog = new ReportWeatherDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "send_weather_dialog");
        Servers.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());

        dialog.getDialog().findViewById(R.id.weather_1).performClick();
        WeatherCache cache = WeatherManager.getInstance().userCache;
        assertTrue(cache.cache.conditions.isOvercast());
        assertFalse(cache.isExpired());
        dialog.getDialog().findViewById(R.id.button).performClick();
        assertTrue(dialog.getSent());

        // Exactly one job must be queued under the unique name that the dialog uses.
        List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("SendWeatherWorker").get();
        assertEquals(1, infos.size());
        // The queued input is read back from WorkManager's own database on WorkerScheduler's
        // executor, off the main thread, and the returned Future is awaited.
        Data input = WorkerScheduler.executor.submit(() -> WorkManagerImpl.getInstance(activity).getWorkDatabase()
                .workSpecDao().getWorkSpec(infos.get(0).getId().toString()).input).get();
        assertEquals(1, input.getInt("overcast", 0));
        assertEquals(ListenableWorker.Result.success(), run(input).get());
    }

    @Test
    public void aReportRoundTripsThroughItsInputDataAndIsDroppedWhenStale() throws Exception {
        Hosts.start();
        WeatherReportRequest request = new WeatherReportRequest();
        request.setOvercast(true);
        request.setIntervalMillis(1800000L);
        // The report is dated twice its max age in the past, so it is stale whatever that max age
        // is.
        request.setTime(TimeUtils.now() - 2 * request.getMaxAgeMs());
        request.setLatitude(51.5);
        request.setLongitude(-0.12);
        request.setLocationId("2643743");
        WeatherReportRequest back = WeatherReportRequest.Companion.fromData(request.toInputData());
        assertTrue(back.getOvercast());
        assertEquals(1800000L, back.getIntervalMillis());
        assertEquals(request.getTime(), back.getTime());
        assertEquals(51.5, back.getLatitude(), 0);
        // Accuracy is never set on the request and comes back as NaN.
        assertTrue(Float.isNaN(back.getAccuracy()));
        assertEquals("2643743", back.getLocationId());
        assertEquals(request.getMaxAgeMs(), back.getMaxAgeMs());

        // A stale report ends with a cancelled future, not a success or failure.
        assertTrue(run(request.toInputData()).isCancelled());
    }
}
