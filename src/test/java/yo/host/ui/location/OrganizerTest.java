/*
 * Tests the location organizer inside PickerHost, a host activity that stands for a widget's
 * settings, and in one test on the main screen. @Before starts the host and makes gn:5128581 a
 * favourite at the top before the host is built, so the list has a known order: home, then
 * favourites, then recents. The type helper moves the main looper's clock instead of sleeping. The
 * row helper finds list rows by their title text. Results come back in the host's result intent
 * under "locationId".
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import yo.app.R;
import yo.host.App;
import yo.test.Hosts;
import yo.test.PickerHost;
import yo.test.Screens;
import yo.test.Servers;

/** The organizer panel, in the location picker that a widget's settings host, and on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {
    private Activity host;

    @Before
    public void open() throws Exception {
        Hosts.start();
        // Done before the host is built, so the first list already shows this favourite.
        App.geti().getModel().getLocationManager().setFavoriteLocationAndMoveToTop("gn:5128581", true);
        host = Robolectric.buildActivity(PickerHost.class).setup().get();
        Screens.settle(host);
    }

    /** Types the text and waits out the organizer's search delay and the server. */
    private String type(String text) throws Exception {
        host.<EditText>findViewById(R.id.search_text).setText(text);
        // The main looper's clock is moved 600 ms forward instead of waiting in real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Screens.settle(host);
        // Screens.texts gives the visible texts as one string, read with contains and indexOf.
        return Screens.texts(host);
    }

    @Test
    public void homeFirstThenFavouritesThenRecents() {
        String texts = Screens.texts(host);
        int home = texts.indexOf("Home: Oxford"), favourite = texts.indexOf("New York"), recent = texts.indexOf("Prague");
        // indexOf returns -1 when a text is missing, and home >= 0 with the two strict comparisons
        // makes all three present and in order. The whole text is the failure message.
        assertTrue(texts, home >= 0 && home < favourite && favourite < recent);
    }

    @Test
    public void theServerIsAskedFromThreeCharacters() throws Exception {
        // Two characters send no query, so no server result appears.
        assertFalse(type("Se").contains("Seattle"));
        assertTrue(type("Sea").contains("Seattle, Washington, United States"));
        assertTrue(type("Qwzx").contains("Nothing was found for \"Qwzx\""));
    }

    @Test
    public void aPickedSuggestionIsThePickersResult() throws Exception {
        type("Sea");
        assertTrue(Screens.tap(host.getWindow().getDecorView(), "Seattle"));
        Screens.settle(host);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(host).getResultCode());
        // The picker returns the id under "locationId", not the "extraLocationId" key that the
        // search screen uses.
        assertEquals("gn:5809844", Shadows.shadowOf(host).getResultIntent().getStringExtra("locationId"));
        // Picking a suggestion also adds it to the recents.
        assertTrue(App.geti().getModel().getLocationManager().getRecentLocations().contains("gn:5809844"));
    }

    @Test
    public void theHomeRowIsPickedAsHome() throws Exception {
        assertTrue(Screens.tap(host.getWindow().getDecorView(), "Home: Oxford"));
        Screens.settle(host);
        // The home row is returned as "#home", not as the home's own id.
        assertEquals("#home", Shadows.shadowOf(host).getResultIntent().getStringExtra("locationId"));
    }

    /** On the main screen: a recent marked favourite and dragged onto the other favourite; then a recent still on screen is deleted from its menu. */
    @Test
    public void aRecentIsDeletedAfterAFavouriteIsMoved() throws Exception {
        yo.activity.MainActivity main = Robolectric.buildActivity(yo.activity.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The screen is only used once the fragment reports that the app is ready.
        Servers.waitFor(main.getFragment()::isAppReady);
        // The organizer is opened by sending the top bar location button's click event, with null
        // as its value.
        main.getFragment().getAppController().getAppView().screen.getTopBar().getLocationButton().onClick.dispatch(null);
        Screens.settle(main);
        RecyclerView list = main.findViewById(R.id.search_container).findViewById(R.id.list);
        // Tapping the star icon marks this recent as a favourite.
        row(list, "Prague").findViewById(R.id.icon).performClick();
        Screens.settle(main);
        // The row is looked up again after settling, since the list may have rebound its children.
        View from = row(list, "Prague");
        // The touch starts 4 px inside the icon's left edge, halfway down the row.
        float x = from.findViewById(R.id.icon).getLeft() + 4, y = from.getTop() + from.getHeight() / 2f;
        // dy is the distance from the Prague row to the New York row.
        float dy = row(list, "New York").getTop() - from.getTop();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            // Twelve moves, 10 ms apart, each adding dy/10: the tenth reaches the target row and
            // the last two go 10% and 20% past it. The 20 ms idle after each move lets the drag
            // react.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Lifting at y + dy drops the row on the other favourite.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        Screens.settle(main);
        // The moved favourite is expected at the head of the recent locations.
        assertEquals("gn:3067696", App.geti().getModel().getLocationManager().getRecentLocations().get(0));
        row(list, "Innsbruck").findViewById(R.id.info_button).performClick();
        // The info button opens a popup window, and its list is the row's menu.
        ListView menu = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // getView builds the first menu item so it can be clicked, and that first item is expected
        // to delete the row.
        menu.getAdapter().getView(0, null, menu).performClick();
        Screens.settle(main);
        assertFalse(Screens.texts(main).contains("Innsbruck"));
        // The row is gone from the screen and its id from the recents.
        assertFalse(App.geti().getModel().getLocationManager().getRecentLocations().contains("gn:2775220"));
    }

    /**
     * Only rows that are attached now are searched, and the first title starting with the text
     * wins. When none matches, an AssertionError naming the title fails the test.
     */
    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().startsWith(title)) return list.getChildAt(i);
        }
        throw new AssertionError(title);
    }
}
