/*
 * Drives the home-screen widgets as a launcher and the system would, with ShadowAppWidgetManager
 * as the widget host and the replacement servers supplying weather and locations. setUp starts the
 * host and sets 24-hour time. Every widget made through create is kept in ids so tearDown can
 * dispose its controller before draining background work. configure and pick answer a
 * configuration activity's picker, either directly with a location id or by tapping a row in
 * LocationPickerActivity. Widget views update asynchronously, so the text helpers read the current
 * view and tests poll them with Servers.waitFor.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;
import yo.host.App;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.SmallWidgetProvider;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    /**
     * JUnit creates a new instance for each test, so this holds only the current test's widgets.
     */
    private final List<Integer> ids = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        context = App.geti().getContext();
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        // With 24-hour time the clock reads like "09:41"; tests that need 12-hour time switch with
        // setHours.
        setHours("24");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Each created widget's controller is disposed so it stops updating before the next test.
        for (int id : ids) WidgetProvider.disposeController(id);
        Servers.settle();
    }

    private void setHours(String hours) {
        // TIME_12_24 takes "12" or "24".
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, hours);
    }

    private int create(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        ids.add(id);
        return id;
    }

    /** Configures the widget as the launcher would: the picker answers with the location. */
    private void configure(Class<? extends Activity> activityClass, int id, String locationId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The configuration activity has started the picker for a result during setup; its intent
        // is read here.
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("locationId", locationId));
        // The activity must finish with RESULT_OK and hand back the same widget id; the -1 default
        // makes a missing extra fail.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(id, Shadows.shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Configures the widget through the picker: its row that starts with the text is tapped. */
    private void pick(Class<? extends Activity> activityClass, int id, String row) throws InterruptedException {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        Intent pickerIntent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, pickerIntent).setup().get();
        // Lets the picker's rows load before searching them.
        Servers.settle();
        View view = find(picker.getWindow().getDecorView(), row);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Servers.settle();
        // Forwards the picker's own result to the configuration activity, as the system would.
        Shadows.shadowOf(activity).receiveResult(pickerIntent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    private View find(View view, String text) {
        // Depth-first: the first TextView whose text starts with the prefix is returned, or null
        // when none does.
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).startsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks the view up again on every call, so polling sees the latest update.
     */
    private String text(int widgetId, int viewId) {
        return String.valueOf(((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText());
    }

    private void waitForText(int widgetId, int viewId, String expected) throws InterruptedException {
        Servers.waitFor(() -> text(widgetId, viewId).equals(expected));
    }

    /**
     * Gives one text per child of the container, each read from that child's view with viewId.
     */
    private List<String> cellTexts(int widgetId, int containerId, int viewId) {
        ViewGroup row = widgets.getViewFor(widgetId).findViewById(containerId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) texts.add(String.valueOf(((TextView) row.getChildAt(i).findViewById(viewId)).getText()));
        return texts;
    }

    @Test
    public void clockAndSmallWidgetsShowTheHomeWeather() throws Exception {
        int clock = create(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        int small = create(SmallWidgetProvider.class, R.layout.small_widget_layout);
        // Oxford is the home that both widgets show first.
        waitForText(clock, R.id.location_name, "Oxford");
        waitForText(small, R.id.location_name, "Oxford");
        // Temperatures look like "-3°" or "12°", and the clock looks like "09:41".
        Servers.waitFor(() -> text(small, R.id.temperature).matches("-?\\d+°"));
        assertTrue(text(clock, R.id.temperature), text(clock, R.id.temperature).matches("-?\\d+°"));
        assertTrue(text(clock, R.id.clock), text(clock, R.id.clock).matches("\\d\\d:\\d\\d"));
        // In 24-hour mode the AM/PM label is hidden.
        assertEquals(View.GONE, widgets.getViewFor(clock).findViewById(R.id.ampm).getVisibility());

        setHours("12");
        // The checks follow without a wait, so this update must redraw the clock synchronously.
        WidgetProvider.findController(clock).requestUpdate();
        // In 12-hour mode the hour may have one digit, as in "9:41", and AM or PM is shown.
        assertTrue(text(clock, R.id.clock), text(clock, R.id.clock).matches("\\d{1,2}:\\d\\d"));
        assertTrue(text(clock, R.id.ampm).matches("AM|PM"));
    }

    @Test
    public void theClockTakesTheZoneOfTheDownloadedHomeInfo() throws Exception {
        String homeId = App.geti().getLocationManager().resolveHomeId();
        // The bundled digest is taken before the widget triggers any load, so a change shows the
        // info was downloaded.
        String bundled = LocationInfoCollection.geti().get(homeId).serverInfo.getDigest();
        int clock = create(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        waitForText(clock, R.id.location_name, "Oxford");
        // its weather answer names another digest: the host downloads the home info again
        Servers.waitFor(() -> !bundled.equals(LocationInfoCollection.geti().get(homeId).serverInfo.getDigest()));
        // Lets the clock redraw with the downloaded info's zone before it is checked.
        Servers.settle();
        assertClockInHomeZone(clock);
    }

    /** The clock shows the time (24-hour) in the zone of the home's info, this minute or the last. */
    private void assertClockInHomeZone(int clock) {
        // The zone is an hour offset as a float, so 5.5 adds 19,800,000 ms.
        float zone = LocationInfoCollection.geti().get(App.geti().getLocationManager().resolveHomeId()).getTimeZone();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("HH:mm");
        // Adding the offset and formatting in GMT gives the local time; 12:00 GMT with zone 10
        // formats as "22:00".
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        long local = System.currentTimeMillis() + (long) (zone * 3600000);
        String shown = text(clock, R.id.clock);
        // The previous minute is accepted as well, in case the minute turned between drawing and
        // checking.
        assertTrue(shown, shown.equals(format.format(local)) || shown.equals(format.format(local - 60000)));
    }

    @Test
    public void homeWidgetsFollowANewHome() throws Exception {
        int clock = create(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        int small = create(SmallWidgetProvider.class, R.layout.small_widget_layout);
        waitForText(clock, R.id.location_name, "Oxford");
        waitForText(small, R.id.location_name, "Oxford");
        // Sydney, known to the host as a search makes it known, is set as home on its properties screen
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2147714"), App.geti().getLocationManager());
        task.start();
        Servers.waitFor(task::isFinished);
        // Screens.intent turns the key=value strings into extras for the properties activity.
        Intent intent = Screens.intent(LocationPropertiesActivity.class.getName(), new String[] {"extra_location_id=2147714"});
        Activity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        // The screen settles before its make-home item is clicked; back then closes it, as a user
        // would.
        Screens.settle(properties);
        Shadows.shadowOf(properties).clickMenuItem(R.id.action_make_home);
        properties.onBackPressed();
        waitForText(clock, R.id.location_name, "Sydney");
        waitForText(small, R.id.location_name, "Sydney");
        // Both widgets must also show a temperature for the new home before the zone is checked.
        Servers.waitFor(() -> text(small, R.id.temperature).matches("-?\\d+°") && text(clock, R.id.temperature).matches("-?\\d+°"));
        Servers.settle();
        assertClockInHomeZone(clock);
    }

    @Test
    public void aResizedClockSizesItsDateAndLocationToItsSize() throws Exception {
        int clock = create(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        waitForText(clock, R.id.location_name, "Oxford");
        // the launcher resizes the widget: the system tells its provider the new options
        android.os.Bundle options = new android.os.Bundle();
        // Equal minimum and maximum sizes give the widget exactly 400×200 dp.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        // The new options are stored in the manager first, then the broadcast is delivered to a
        // provider instance by hand, as the system would send it.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(clock, options);
        Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, ClockWidgetProvider.class);
        changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, clock).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        new ClockWidgetProvider().onReceive(context, changed);
        Servers.settle();
        // the big view's date and location text, and room for the whole weekday
        float big = context.getResources().getDimension(R.dimen.clock_widget_big_view_date_text_size);
        TextView date = widgets.getViewFor(clock).findViewById(R.id.date);
        // The size is compared with 0.5 px tolerance.
        assertEquals(big, date.getTextSize(), 0.5f);
        assertEquals(big, ((TextView) widgets.getViewFor(clock).findViewById(R.id.location_name)).getTextSize(), 0.5f);
        // A full weekday name, such as "Tuesday", must start the date.
        assertTrue(String.valueOf(date.getText()), String.valueOf(date.getText()).matches("\\w+day\\b.*"));
    }

    @Test
    public void theInspectorShowsItsLocationAndAnotherAfterTheConfigurationSwitchesIt() throws Exception {
        int id = create(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        // Before configuration the inspector shows no location.
        assertEquals("", text(id, R.id.location_name));
        pick(InspectorWidgetConfigurationActivity.class, id, "Prague");
        waitForText(id, R.id.location_name, "Prague");
        Servers.waitFor(() -> text(id, R.id.temperature).matches("-?\\d+°"));

        // The "Home" row switches the widget to the home, so it shows Oxford and stores "#home" as
        // its location id.
        pick(InspectorWidgetConfigurationActivity.class, id, "Home");
        waitForText(id, R.id.location_name, "Oxford");
        Servers.waitFor(() -> text(id, R.id.temperature).matches("-?\\d+°"));
        assertFalse(text(id, R.id.humidity).isEmpty());
        // Pressure reads like "1013 mbar".
        assertTrue(text(id, R.id.pressure), text(id, R.id.pressure).matches("\\d+ mbar"));
        assertEquals("#home", App.geti().getModel().getWidgets().findWidgetInfo(id).locationId);
    }

    @Test
    public void snowyRainyAndDryPlacesShowDifferentIcons() throws Exception {
        // Maps each icon resource id to the precipitation mode it was first shown for.
        java.util.Map<Integer, String> modeOfIcon = new java.util.HashMap<>();
        for (String place : new String[]{"gn:2640729", "gn:5809844", "gn:2950159", "gn:524901", "gn:2147714"}) {
            int id = create(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
            configure(InspectorWidgetConfigurationActivity.class, id, place);
            Servers.waitFor(() -> text(id, R.id.temperature).matches("-?\\d+°"));
            // The sky is read from the widget controller's own model, the source the icon is drawn
            // from.
            app.weather.model.WeatherConditions sky = WidgetProvider.findController(id).getModel().getMomentModel().weather.sky;
            android.widget.ImageView image = widgets.getViewFor(id).findViewById(R.id.weather_icon);
            // Robolectric records the resource id the drawable was created from.
            int icon = Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
            // A sky with no precipitation mode counts as "dry".
            String mode = sky.precipitation.hasMode() ? sky.precipitation.mode : "dry";
            // the sun is for a clear sky only, and no icon serves two of snow, rain and dry
            assertTrue(place + " " + sky, "clear".equals(sky.clouds.getStringValue()) || icon != R.drawable.weather_icons_color_large_00);
            // put returns the mode already stored for this icon. If one icon is seen for "rain"
            // and then "snow", other is "rain" and the assertion fails.
            String other = modeOfIcon.put(icon, mode);
            assertTrue(place + " " + mode + " " + other, other == null || other.equals(mode));
        }
    }

    @Test
    public void theForecastShowsTheDaysAndACellClickSelectsOne() throws Exception {
        // 12-hour time makes the hour cells use their AM/PM forms.
        setHours("12");
        int id = create(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        configure(ForecastWidgetConfigurationActivity.class, id, "gn:2950159");
        // Waits until at least three day cells show a temperature.
        Servers.waitFor(() -> cellTexts(id, R.id.days_container, R.id.day_temperature).stream().filter(t -> t.matches("-?\\d+°")).count() >= 3);
        assertEquals("Today", cellTexts(id, R.id.days_container, R.id.day_name).get(0));
        for (String hour : cellTexts(id, R.id.hours_container, R.id.day_name)) {
            // An hour cell may be empty, the dot, "9 AM", "14:00", or a time like "9:30 PM". A
            // whole hour with AM or PM, such as "9:00 PM", is rejected.
            assertTrue(hour, hour.isEmpty() || hour.equals("\u25cf") || hour.matches("\\d{1,2} AM|\\d{1,2}:00|\\d{1,2}:\\d\\d (AM|PM)") && !hour.endsWith(":00 AM") && !hour.endsWith(":00 PM"));
        }

        Intent click = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ForecastWidgetProvider.class);
        // extra_item_id 2 is the index of the day cell that was clicked.
        new ForecastWidgetProvider().onReceive(context, click.putExtra("extra_item_id", 2).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The selection is stored synchronously when the broadcast is received.
        assertEquals(2, App.geti().getWidgetWeatherController().getSelectedDay(id));
        // Waits until no hour cell shows the dot after the selection.
        Servers.waitFor(() -> !cellTexts(id, R.id.hours_container, R.id.day_name).contains("\u25cf"));
    }

    @Test
    public void aWidgetWhoseLocationIsUnknownStaysAsItIs() throws Exception {
        int id = create(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        // The location id given is one the location server does not resolve.
        configure(InspectorWidgetConfigurationActivity.class, id, "gn:999999999");
        Servers.settle();
        // After settling, the widget still shows no location, and the configured id stays stored
        // unchanged.
        assertEquals("", text(id, R.id.location_name));
        assertEquals("gn:999999999", App.geti().getModel().getWidgets().findWidgetInfo(id).locationId);
    }
}
