/*
 * Tests weather provider settings on several screens: the global hub with its current and forecast
 * screens, per-location provider screens, the station list, the controller that builds summaries,
 * and a location's weather fragment. Each child screen is built from the intent its parent
 * recorded, and its result goes back through receiveResult. The pick helper waits until every
 * provider row shows a temperature before choose clicks one and leaves with back. pickStation does
 * the same for the station list. stored reads the saved JSON row from OptionsDatabase once pending
 * work has settled.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import yo.app.R;
import yo.host.App;
import yo.host.ui.location.properties.StationListActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderSettingsTest {
    /**
     * The bare id is given here; stored normalizes it before querying the database.
     */
    private static final String OXFORD = "2640729";

    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    private static CharSequence summary(Activity activity, int id) {
        // Reads the summary text of a PropertyView row.
        return ((PropertyView) activity.findViewById(id)).getSummary().getText();
    }

    /** Clicks the provider row and waits until every row shows its temperature. */
    private static void pick(Activity activity, String providerId) throws Exception {
        waitForTemperatures(activity.findViewById(R.id.provider_list));
        choose(activity, providerId);
    }

    /** Waits until every row of the list shows its temperature. */
    private static void waitForTemperatures(ListView list) throws InterruptedException {
        // Each poll rebuilds every row with a null convertView, and an empty temperature in any
        // row keeps it waiting.
        Servers.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.temperature)).getText().length() == 0) return false;
            }
            return true;
        });
    }

    private static void choose(Activity activity, String providerId) {
        ListView list = activity.findViewById(R.id.provider_list);
        WeatherItemData adapter = (WeatherItemData) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row is checked; when no row matches, nothing is clicked and the screen is only
            // left with back.
            if (providerId.equals(((yo.host.ui.weather.model.ProviderChoice) adapter.getItem(i)).providerId)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
            }
        }
        // Going back must finish the screen. The choice is not passed on as a result.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCurrentProviderChosenInTheSettingsIsUsedForTheNextLoad() throws Exception {
        Hosts.start();
        WeatherSettingsActivity hub = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        // Both rows start at "Default" before anything is chosen.
        assertEquals("Default", summary(hub, R.id.current_provider_property));
        assertEquals("Default", summary(hub, R.id.forecast_provider_property));
        hub.findViewById(R.id.current_provider_property).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;

        pick(Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, intent).setup().get(), "yrno");
        // Even a cancelled result with no data makes the hub show the title for yrno, so the child
        // screen stores the choice itself.
        shadowOf(hub).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("met.no", summary(hub, R.id.current_provider_property));

        hub.findViewById(R.id.forecast_provider_property).performClick();
        intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        // choose is called without waiting for temperatures, since the forecast choice does not
        // need them.
        choose(Robolectric.buildActivity(ForecastWeatherSettingsActivity.class, intent).setup().get(), "owm");
        // The forecast choice is in WeatherManager as soon as its screen finishes.
        assertEquals("owm", WeatherManager.getInstance().getSelectedProviderId("forecast"));

        WeatherRequest request = App.geti().getModel().getLocationManager().createWeatherRequest("#home", "current");
        // The home's current request uses yrno, chosen on the global screen.
        assertEquals("yrno", request.getProviderId());
        WeatherLoadTask load = new WeatherLoadTask(request);
        load.start();
        Servers.waitFor(load::isFinished);
        // The loaded record must be in the cache, called with false as the second argument.
        assertNotNull(WeatherManager.getInstance().getCache().getRecord(request, false));

        // a station picked on the global screen is stored by the hub's final save
        hub.findViewById(R.id.current_provider_property).performClick();
        intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        CurrentWeatherSettingsActivity screen = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, intent).setup().get();
        // The screen is left open here; its back press follows on the next line.
        pickStation(screen, "EGTK");
        screen.onBackPressed();
        shadowOf(hub).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The stored row is read after the hub gets its result.
        assertTrue(stored(OXFORD).contains("EGTK"));
    }

    @Test
    public void aLocationsOwnProviderOverridesTheDefaultOnlyThere() throws Exception {
        Hosts.start();
        LocationManager manager = App.geti().getModel().getLocationManager();
        // The global choice is read first, so the test can check afterwards that it did not
        // change.
        String global = WeatherManager.getInstance().getSelectedProviderId("current");
        Intent intent = new Intent().putExtra("extra_location_id", OXFORD);
        pick(Robolectric.buildActivity(CurrentWeatherLocationSettingsActivity.class, intent).setup().get(), "owm");

        // The override is stored on the location, and the manager resolves it for this location
        // only.
        assertEquals("owm", LocationInfoCollection.geti().get(OXFORD).getProviderId("current"));
        assertEquals("owm", manager.resolveProviderId(OXFORD, "current"));
        assertEquals(global, WeatherManager.getInstance().getSelectedProviderId("current"));
    }

    /** Opens the screen's station list, waits for each row's temperature, picks the station and hands the list's result back. */
    private static void pickStation(Activity screen, String id) throws Exception {
        // The station list is opened for a result from the current provider screen.
        screen.findViewById(R.id.station_property).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        StationListActivity stations = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
        ListView list = stations.findViewById(R.id.station_list);
        // The list must have at least four rows before the test waits for their temperatures.
        Servers.waitFor(() -> list.getAdapter().getCount() >= 4);
        waitForTemperatures(list);
        // The last row whose summary starts with the id wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.summary)).getText().toString().startsWith(id)) row = i;
        }
        // A null view is passed; the click is made by position.
        list.performItemClick(null, row, row);
        Intent result = shadowOf(stations).getResultIntent();
        // The list returns the chosen station under "extraStationId".
        assertEquals(id, result.getStringExtra("extraStationId"));
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, result);
    }

    /** The location's row as the location repository stored it. */
    private static String stored(String id) throws Exception {
        // Pending saves have settled before the row is read.
        Servers.settle();
        // The id is passed as a bound parameter, after normalizeId, to match how the repository
        // keys the row.
        try (android.database.Cursor c = yo.lib.model.database.OptionsDatabase.getDb().rawQuery("SELECT json FROM location WHERE id = ?", new String[]{app.weather.ids.LocationIds.normalizeId(id)})) {
            // With no row this returns an empty string, so a contains check fails cleanly instead
            // of hitting null.
            return c.moveToNext() ? c.getString(0) : "";
        }
    }

    @Test
    public void theStationListShowsTemperaturesAndAPickedStationIsSaved() throws Exception {
        Hosts.start();
        LocationInfo info = LocationInfoCollection.geti().get(OXFORD);
        Intent open = new Intent().putExtra("extra_location_id", OXFORD);
        CurrentWeatherLocationSettingsActivity screen = Robolectric.buildActivity(CurrentWeatherLocationSettingsActivity.class, open).setup().get();
        AtomicBoolean applied = new AtomicBoolean();
        // The flag is an AtomicBoolean so the lambda can set it; it records whether the location
        // reported a change.
        info.onChange.add(e -> applied.set(true));
        pickStation(screen, "EGVN");
        assertEquals("EGVN", info.getStationInfo().getId());
        // Picking a station also sets the location's current provider to "metar".
        assertEquals("metar", info.getProviderId("current"));
        screen.onBackPressed();
        // The change is applied when the screen is left, and onChange fires then.
        assertTrue(applied.get());
        // The stored row is also the failure message, to show what was saved.
        assertTrue(stored(OXFORD), stored(OXFORD).contains("EGVN"));
    }

    @Test
    public void anUnknownProviderOfALocationGivesNoSummaryInsteadOfFailing() throws Exception {
        Hosts.start();
        WeatherSettingsController settings = new WeatherSettingsController();
        settings.loadLocation(OXFORD);
        settings.onCurrentProviderSelected("gone", true);
        // An unknown provider id gives an empty summary.
        assertEquals("", settings.getProviderSummary());
        settings.onCurrentProviderSelected(null, true);
        // A null id means the default provider.
        assertEquals("Default", settings.getProviderSummary());
    }

    @Test
    public void theLocationsWeatherSectionShowsItsProvidersAndOpensTheirSettings() throws Exception {
        Hosts.start();
        // A plain FragmentActivity hosts the fragment with no other screen around it.
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("extra_location_id", OXFORD);
        fragment.setArguments(args);
        // commitNow adds the fragment at once, so getView is not null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.weatherList);
        // Row 0 is the current weather provider.
        View current = list.getAdapter().getView(0, null, list);
        String before = ((TextView) current.findViewById(R.id.summary)).getText().toString();
        assertEquals(WeatherManager.getProviderTitle(App.geti().getModel().getLocationManager().resolveProviderId(OXFORD, "current")), before);

        list.performItemClick(current, 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(OXFORD, intent.getStringExtra("extra_location_id"));
        // The target always differs from the shown provider, so the row's change can be seen.
        String target = "METAR".equals(before) ? "owm" : "metar";
        pick(Robolectric.buildActivity(CurrentWeatherLocationSettingsActivity.class, intent).setup().get(), target);
        // An OK result with an empty intent is enough for the fragment to refresh.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, new Intent());
        // The row is rebuilt from the adapter and must show the new provider's title.
        assertEquals(WeatherManager.getProviderTitle(target), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summary)).getText().toString());
    }
}
