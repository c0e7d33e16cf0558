package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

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

/** Jobs 6 and 8: the organizer panel, in the location picker that a widget's settings host. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {
    private Activity host;

    @Before
    public void open() throws Exception {
        Hosts.start();
        App.geti().getModel().getLocationManager().setFavoriteLocationAndMoveToTop("gn:5128581", true);
        host = Robolectric.buildActivity(PickerHost.class).setup().get();
        Screens.settle(host);
    }

    /** Types the text and waits out the organizer's search delay and the server. */
    private String type(String text) throws Exception {
        host.<EditText>findViewById(R.id.search_text).setText(text);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Screens.settle(host);
        return Screens.texts(host);
    }

    @Test
    public void homeFirstThenFavouritesThenRecents() {
        String texts = Screens.texts(host);
        int home = texts.indexOf("Home: Oxford"), favourite = texts.indexOf("New York"), recent = texts.indexOf("Prague");
        assertTrue(texts, home >= 0 && home < favourite && favourite < recent);
    }

    @Test
    public void theServerIsAskedFromThreeCharacters() throws Exception {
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
        assertEquals("gn:5809844", Shadows.shadowOf(host).getResultIntent().getStringExtra("locationId"));
        assertTrue(App.geti().getModel().getLocationManager().getRecentLocations().contains("gn:5809844"));
    }

    @Test
    public void theHomeRowIsPickedAsHome() throws Exception {
        assertTrue(Screens.tap(host.getWindow().getDecorView(), "Home: Oxford"));
        Screens.settle(host);
        assertEquals("#home", Shadows.shadowOf(host).getResultIntent().getStringExtra("locationId"));
    }
}
