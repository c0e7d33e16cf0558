package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import rs.lib.mp.time.TimeRange;
import rs.lib.mp.time.TimeUtils;
import yo.host.App;
import yo.host.core.AppConfig;
import yo.host.job.WeatherJobService;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.radar.RadarActivity;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Servers.settle();
        // FileProvider keeps its paths for the JVM, while each test has its own files
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainFragment start() throws Exception {
        Hosts.start();
        return open();
    }

    private MainFragment open() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        MainFragment fragment = activity.getFragment();
        Servers.waitFor(fragment::isAppReady);
        return fragment;
    }

    /** The top bar's menu button opens the menu; its item starts what it names. */
    private Intent menu(MainFragment fragment, int item) throws Exception {
        fragment.getAppController().getAppView().screen.getTopBar().getMenuButton().onClick.dispatch(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Each menu item opens its screen; back closes the open menu. */
    @Test
    public void menuOpensScreens() throws Exception {
        MainFragment fragment = start();
        assertEquals(WeatherSettingsActivity.class.getName(), menu(fragment, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), menu(fragment, 1).getComponent().getClassName());
        Intent radar = menu(fragment, 3);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertTrue(radar.hasExtra("extra_lat") && radar.hasExtra("extra_base_url"));
        menu(fragment, 2);
        assertTrue(reportShown(fragment));
        fragment.getAppController().getAppView().screen.getTopBar().getMenuButton().onClick.dispatch(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getMenuController().onBackPressed());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Share from the menu, then "Screenshot" in its chooser: the chooser's SEND intent. */
    private Intent share(MainFragment fragment) throws Exception {
        menu(fragment, 4);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        int item = 0;
        while (!"Screenshot".equals(chooser.getListView().getItemAtPosition(item))) item++;
        Shadows.shadowOf(chooser).clickOnItem(item);
        Servers.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        return next.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The screenshot file and, as Dynamic Links never shortens here, the fallback download link. */
    @Test
    public void shareSendsScreenshotAndLink() throws Exception {
        Intent send = share(start());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + AppConfig.getShortDownloadFreeUrl()));
        assertTrue(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).available() > 0);
    }

    /** A forecast day's caption names its weekday and month: Saturday, January 7 (both the last of their tables' ends). */
    @Test
    public void shareCaptionOfForecastDay() throws Exception {
        MainFragment fragment = start();
        MomentModel model = fragment.getAppController().getModel().getMomentModel();
        Field range = ForecastWeather.class.getDeclaredField("myGmtRange");
        range.setAccessible(true);
        range.set(model.location.weather.forecast, new TimeRange(0, Long.MAX_VALUE));
        model.moment.setLocalDay(TimeUtils.fromDate(2023, 1, 7));
        model.apply();
        String text = share(fragment).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Weather forecast for January (Saturday 2023-01-07) in Oxford"));
    }

    /** With the home weather loaded by the host's weather job, as the system runs it, the caption has the weather line. */
    @Test
    public void shareCaptionHasTheWeather() throws Exception {
        Hosts.start();
        JobScheduler scheduler = (JobScheduler) App.geti().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(WeatherJobService.class.getName())) {
                Robolectric.setupService(WeatherJobService.class).onStartJob(Hosts.jobParameters(job.getId(), job.getExtras()));
            }
        }
        WeatherRequest request = App.geti().getModel().getLocationManager().createWeatherRequest("#home", "current");
        Servers.waitFor(() -> WeatherManager.getInstance().getCache().findRecord(request, false) != null);
        MainFragment fragment = open();
        Screens.settle(activity);
        String text = share(fragment).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.matches("(?s)Oxford\\n-?\\d.*°.*"));
    }

    private boolean reportShown(MainFragment fragment) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return fragment.getFragmentManager().findFragmentByTag("send_weather_dialog") instanceof ReportWeatherDialogFragment;
    }

    /** Settings returns "report weather" while the main screen is paused: the report dialog opens once it resumes. */
    @Test
    public void settingsResultOpensReport() throws Exception {
        MainFragment fragment = start();
        Intent settings = menu(fragment, 1);
        controller.pause();
        Shadows.shadowOf(activity).receiveResult(settings, SettingsActivity.RESULT_REPORT_WEATHER, null);
        assertFalse(reportShown(fragment));
        controller.resume();
        assertTrue(reportShown(fragment));
    }

    /** A settings result that arrives before the app is ready is kept and applied when it is. */
    @Test
    public void settingsResultBeforeReady() throws Exception {
        Hosts.start();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainFragment fragment = controller.get().getFragment();
        assertFalse(fragment.isAppReady());
        fragment.onActivityResult(19, SettingsActivity.RESULT_REPORT_WEATHER, null);
        assertFalse(reportShown(fragment));
        controller.start().resume().postResume().visible();
        Servers.waitFor(() -> reportShown(fragment));
    }
}
