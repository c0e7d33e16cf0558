package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.mp.time.TimeRange;
import rs.lib.mp.time.TimeUtils;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.radar.RadarActivity;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Servers.settle();
    }

    private MainFragment start() throws Exception {
        Hosts.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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

    @Test
    public void menuOpensScreens() throws Exception {
        MainFragment fragment = start();
        assertEquals(WeatherSettingsActivity.class.getName(), menu(fragment, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), menu(fragment, 1).getComponent().getClassName());
        Intent radar = menu(fragment, 3);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertTrue(radar.hasExtra("extra_lat") && radar.hasExtra("extra_base_url"));
        menu(fragment, 2);
        assertTrue(fragment.getFragmentManager().findFragmentByTag("send_weather_dialog") instanceof ReportWeatherDialogFragment);
        fragment.getAppController().getAppView().screen.getTopBar().getMenuButton().onClick.dispatch(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getMenuController().onBackPressed());
        assertTrue(!fragment.getMenuController().onBackPressed());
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

    @Test
    public void shareSendsScreenshotAndLink() throws Exception {
        Intent send = share(start());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + yo.host.core.AppConfig.getShortDownloadFreeUrl()));
        assertTrue(activity.getContentResolver().openInputStream(uri).available() > 0);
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
}
