/*
 * Drives the main screen's menu and the settings screen it opens, under Robolectric, against the
 * host and servers that Hosts and Servers start. Each test calls start() to launch MainActivity
 * and wait until its fragment reports the app ready. It then works the menu through menu(),
 * share() or settings(), which click dialog items, idle the main looper so posted work runs, and
 * take the next started intent. The controller and activity are fields, so the helpers and tests
 * act on the same launch. tearDown waits for server work to end and then empties FileProvider's
 * path cache.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import app.main.view.screen.MainScreen;
import rs.lib.gl.ui.Button;
import rs.lib.mp.time.TimeRange;
import rs.lib.mp.time.TimeUtils;
import yo.app.R;
import yo.host.core.AppConfig;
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
    /**
     * Kept so a test can step the launched activity's lifecycle, as settingsResultOpensReport does
     * with pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Settles server work first, then clears the private static sCache map by reflection, reading
     * it with get(null) because no instance is needed.
     */
    @After
    public void tearDown() throws Exception {
        Servers.settle();
        // FileProvider keeps its paths for the JVM, while each test has its own files
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Boots the host before opening, so the activity finds it loaded; settingsResultBeforeReady
     * calls Hosts.start itself because it builds the activity step by step.
     */
    private MainFragment start() throws Exception {
        Hosts.start();
        return open();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and waitFor then
     * blocks until isAppReady, so no test acts on a fragment that is still loading.
     */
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
        // dispatch(null) fires the button's click signal, and the idle lets the menu dialog show.
        // The item index is its list position, and the second idle lets the item's action run.
        // getNextStartedActivity consumes the intent, so a later call sees only later starts.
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
        // Positions used: 0 weather settings, 1 settings, 3 radar; since each call consumes its
        // intent, every assertion sees only its own item's start.
        assertEquals(WeatherSettingsActivity.class.getName(), menu(fragment, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), menu(fragment, 1).getComponent().getClassName());
        Intent radar = menu(fragment, 3);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar is started with a latitude and a base URL extra.
        assertTrue(radar.hasExtra("extra_lat") && radar.hasExtra("extra_base_url"));
        // Item 2 opens a dialog rather than an activity, so the intent is ignored and reportShown
        // looks the dialog up by its tag.
        menu(fragment, 2);
        assertTrue(reportShown(fragment));
        // The menu is opened again so that back has a menu to close; onBackPressed returning true
        // means the menu controller took the back press.
        fragment.getAppController().getAppView().screen.getTopBar().getMenuButton().onClick.dispatch(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getMenuController().onBackPressed());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Share from the menu, then "Screenshot" in its chooser: the chooser's SEND intent. */
    private Intent share(MainFragment fragment) throws Exception {
        // Item 4 is share; the latest dialog afterwards is its chooser of share kinds.
        menu(fragment, 4);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Positions are scanned until the label matches, so the test does not depend on where
        // "Screenshot" sits in the list.
        int item = 0;
        while (!"Screenshot".equals(chooser.getListView().getItemAtPosition(item))) item++;
        Shadows.shadowOf(chooser).clickOnItem(item);
        // The screenshot is made after the click returns, so this waits for a started intent; peek
        // leaves it queued and the next line consumes it.
        Servers.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // The started intent is the system chooser, and the SEND intent travels inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        return next.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The screenshot file and, as Dynamic Links never shortens here, the fallback download link. */
    @Test
    public void shareSendsScreenshotAndLink() throws Exception {
        // The text must end with a space and then the short download URL from AppConfig.
        Intent send = share(start());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + AppConfig.getShortDownloadFreeUrl()));
        // The stream URI is opened through the content resolver, which resolves it through
        // FileProvider, and available() above zero shows the screenshot file is not empty.
        assertTrue(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).available() > 0);
    }

    /** A forecast day's caption names its weekday and month: Saturday, January 7 (both the last of their tables' ends). */
    @Test
    public void shareCaptionOfForecastDay() throws Exception {
        MainFragment fragment = start();
        MomentModel model = fragment.getAppController().getModel().getMomentModel();
        // myGmtRange is private, so it is set by reflection; a range from 0 to Long.MAX_VALUE puts
        // any chosen day inside the forecast.
        Field range = ForecastWeather.class.getDeclaredField("myGmtRange");
        range.setAccessible(true);
        range.set(model.location.weather.forecast, new TimeRange(0, Long.MAX_VALUE));
        model.moment.setLocalDay(TimeUtils.fromDate(2023, 1, 7));
        // apply() pushes the changed day through the moment model, so the caption that share
        // builds sees it.
        model.apply();
        String text = share(fragment).getStringExtra(Intent.EXTRA_TEXT);
        // The caption is passed as the assertion message, so a failure shows what was actually
        // produced.
        assertTrue(text, text.startsWith("Weather forecast for January (Saturday 2023-01-07) in Oxford"));
    }

    /** Settings from the menu: its entry that starts with the label is tapped, and the code it finishes with goes back to the main screen. */
    private int settings(MainFragment fragment, String label) throws Exception {
        // The intent taken from menu item 1 builds the SettingsActivity, so it carries whatever
        // extras the main screen set.
        Intent intent = menu(fragment, 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(label, Screens.tap(settings.getWindow().getDecorView(), label));
        // The tapped entry must finish settings; otherwise there would be no result code to
        // deliver.
        assertTrue(settings.isFinishing());
        int code = Shadows.shadowOf(settings).getResultCode();
        // Hands the code back to the main activity under the original intent, as the system does
        // on return, and the idle lets the main screen act on it.
        Shadows.shadowOf(activity).receiveResult(intent, code, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    /** The settings entries for the update, the rating and the live wallpaper finish with their codes, and the screen opens the store or the wallpaper chooser. */
    @Test
    public void settingsEntriesReturnTheirCodes() throws Exception {
        MainFragment fragment = start();
        String[] labels = {"Update the app", "Rate the app", "Live wallpaper"};
        // Codes and started actions are matched to labels by index; each round consumes its
        // started intent, so the next round reads only its own.
        int[] codes = {9, 10, 7};
        String[] started = {Intent.ACTION_VIEW, Intent.ACTION_VIEW, "android.service.wallpaper.CHANGE_LIVE_WALLPAPER"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(codes[i], settings(fragment, labels[i]));
            assertEquals(started[i], Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    /** Settings' subscription entry opens the store's purchase screen (its stand-in sells nothing). */
    @Test
    public void settingsSubscriptionOpensStore() throws Exception {
        MainFragment fragment = start();
        // The subscription entry finishes with code 1, and the main screen's handling of it shows
        // the toast read next.
        assertEquals(1, settings(fragment, "Subscription"));
        assertEquals("Store is not available", ShadowToast.getTextOfLatestToast());
    }

    /** Settings' tutorial entry shows the main screen's tutorial. */
    @Test
    public void settingsTutorialShowsTutorial() throws Exception {
        MainFragment fragment = start();
        // Code 5 makes the main screen show the tutorial's first hint as a toast.
        assertEquals(5, settings(fragment, "Tutorial"));
        assertEquals("Swipe the time bar to see the weather at another time", ShadowToast.getTextOfLatestToast());
    }

    /** Settings' toolbar entry opens the toolbar, whose buttons run the menu's entries; the organizer then opens below it. */
    @Test
    public void settingsToolbarOpensToolbar() throws Exception {
        MainFragment fragment = start();
        MainScreen screen = fragment.getAppController().getAppView().screen;
        // Before the entry is used, the display tree holds no toolbar at all.
        assertFalse(Screens.tree(screen).contains("toolbar"));
        assertEquals(8, settings(fragment, "Toolbar"));
        String tree = Screens.tree(screen);
        assertTrue(tree, tree.contains("DisplayContainer toolbar") && tree.contains("\"Radar\""));
        ((Button) fragment.getAppController().getToolbarController().getView().getChildren().get(3)).onClick.dispatch(null);
        // The toolbar view's fourth child is cast to Button and clicked; the idle runs its action,
        // which must start the radar as the menu item does.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadarActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        screen.getTopBar().getLocationButton().onClick.dispatch(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A nonzero top padding on the search container shows the organizer is laid out below the
        // open toolbar.
        assertTrue(activity.findViewById(R.id.search_container).getPaddingTop() > 0);
    }

    /** A report from the menu shows on the moment, clouds and precipitation, while it is kept. */
    @Test
    public void aReportShowsOnTheMoment() throws Exception {
        MainFragment fragment = start();
        app.weather.model.WeatherConditions sky = fragment.getAppController().getModel().getMomentModel().weather.sky;
        // Waits until clouds have a value, so the report lands on loaded weather rather than on an
        // empty moment.
        Servers.waitFor(() -> sky.clouds.hasValue());
        menu(fragment, 2);
        ReportWeatherDialogFragment dialog = (ReportWeatherDialogFragment) fragment.getFragmentManager().findFragmentByTag("send_weather_dialog");
        // weather_1 is the dialog's first weather choice; the wait ends once precipitation is
        // sourced from the user, and that choice must give rain.
        dialog.getDialog().findViewById(R.id.weather_1).performClick();
        Servers.waitFor(() -> "user".equals(sky.precipitation.source));
        assertEquals("rain", sky.precipitation.mode);
        assertEquals("user", sky.clouds.source);
    }

    /** With the home weather loaded on the main screen, the share's caption has the weather line. */
    @Test
    public void shareCaptionHasTheWeather() throws Exception {
        MainFragment fragment = start();
        app.weather.model.WeatherConditions sky = fragment.getAppController().getModel().getMomentModel().weather.sky;
        Servers.waitFor(() -> sky.clouds.hasValue());
        // Lets the screen finish pending work, so the caption is made from weather already on the
        // stage.
        Screens.settle(activity);
        String text = share(fragment).getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross newlines: the caption begins with the place name on its own line,
        // then a possibly negative number and, somewhere after it, a degree sign.
        assertTrue(text, text.matches("(?s)Oxford\\n-?\\d.*°.*"));
    }

    private boolean reportShown(MainFragment fragment) {
        // Idling first lets pending fragment transactions commit before the lookup; instanceof is
        // false when no fragment has the tag.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return fragment.getFragmentManager().findFragmentByTag("send_weather_dialog") instanceof ReportWeatherDialogFragment;
    }

    /** Settings returns "report weather" while the main screen is paused: the report dialog opens once it resumes. */
    @Test
    public void settingsResultOpensReport() throws Exception {
        MainFragment fragment = start();
        Intent settings = menu(fragment, 1);
        // The result arrives while the activity is paused, so the dialog must wait for the resume.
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
        // Only create() runs, so the activity is not started and the fragment is not yet ready.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainFragment fragment = controller.get().getFragment();
        assertFalse(fragment.isAppReady());
        // The result is delivered straight to the fragment with request code 19 while it is not
        // ready, and it must not act on it yet.
        fragment.onActivityResult(19, SettingsActivity.RESULT_REPORT_WEATHER, null);
        assertFalse(reportShown(fragment));
        // Finishing the lifecycle lets the app become ready; readiness comes later, so the test
        // polls until the kept result opens the dialog.
        controller.start().resume().postResume().visible();
        Servers.waitFor(() -> reportShown(fragment));
    }
}
