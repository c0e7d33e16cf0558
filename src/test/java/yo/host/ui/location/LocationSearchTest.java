/*
 * Tests location search against the location server: the full search screen with a query and its
 * result intent, the "nothing found" text, a recents query on a background thread, and the content
 * provider for suggestions. @Before starts the host for every test. The search helper builds the
 * screen from "key=value" extras and settles it before returning.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.weather.service.data.server.YoServer;
import yo.app.R;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSuggestionProvider;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

/** The full location search screen and the suggestion provider, on the location server. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    @Before
    public void startHost() throws Exception {
        Hosts.start();
    }

    private Activity search(String... extras) throws Exception {
        Intent intent = Screens.intent(LocationSearchActivity.class.getName(), extras);
        // setup() runs the whole lifecycle, so a query given in the extras has already been sent;
        // settle then waits for its results to show.
        Activity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
        Screens.settle(activity);
        return activity;
    }

    @Test
    public void searchShowsTheMatchesAndReturnsThePick() throws Exception {
        Activity activity = search("query=Sea");
        assertTrue(Screens.texts(activity).contains("Seattle, Washington, United States"));
        assertTrue(Screens.tap(activity.getWindow().getDecorView(), "Seattle"));
        Screens.settle(activity);
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        // The result carries the id under "extraLocationId" and the name under "extraName".
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("gn:5809844", result.getStringExtra("extraLocationId"));
        assertEquals("Seattle", result.getStringExtra("extraName"));
    }

    @Test
    public void anUnknownPlaceIsNotFound() throws Exception {
        // "Qwzx" matches nothing, so the screen shows the query inside the "nothing found"
        // message.
        assertTrue(Screens.texts(search("query=Qwzx")).contains("Nothing was found for \"Qwzx\""));
    }

    @Test
    public void recentsAreQueriedOffTheMainThread() throws Exception {
        // The recents mode gets the server URL passed in explicitly, from
        // YoServer.locationServerUrl.
        SearchView view = search("extra_show_recents=true", "extraServerUrl=" + YoServer.locationServerUrl).findViewById(R.id.search_view);
        // runQueryOnBackgroundThread is called from a new thread through a FutureTask, so the
        // cursor can be collected. An empty query is expected to return the recents.
        FutureTask<Cursor> query = new FutureTask<>(() -> view.getSuggestionsAdapter().runQueryOnBackgroundThread(""));
        new Thread(query).start();
        // Once the task is done, get() returns without blocking.
        Servers.waitFor(query::isDone);
        assertTrue(query.get().getCount() > 0);
    }

    @Test
    public void providerSuggestsFromThreeCharacters() {
        LocationSuggestionProvider provider = Robolectric.setupContentProvider(LocationSuggestionProvider.class);
        Uri uri = Uri.parse("content://yo.host.ui.location.organizer.LocationSuggestionProvider/search_suggest_query/");
        // The query text is the last path segment of the suggestion URI.
        Cursor sea = provider.query(Uri.withAppendedPath(uri, "Sea"), null, null, null, null);
        assertTrue(sea.moveToFirst());
        // Column 1 of the first row holds the suggestion's name.
        assertEquals("Seattle", sea.getString(1));
        // With only two characters the provider returns an empty cursor instead of calling the
        // server.
        assertEquals(0, provider.query(Uri.withAppendedPath(uri, "Se"), null, null, null, null).getCount());
    }
}
