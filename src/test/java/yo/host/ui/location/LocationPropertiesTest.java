/*
 * Tests the location properties screen for the location 2640729, which @Before opens and settles
 * after starting the host. The tests cover renaming, the landscape row, a full round trip through
 * the landscape organizer, and asking for the location permission before the home location can use
 * the current position. The bare id goes into the intent, but the result intent carries it with
 * the "gn:" prefix. Screens helpers find views by their visible text and let the screen settle
 * after each step.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.host.App;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

/** The location properties screen and the landscape picker it opens. */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesTest {
    /**
     * Built fresh by open before every test.
     */
    private Activity activity;

    @Before
    public void open() throws Exception {
        Hosts.start();
        // Screens.intent takes its extras as "key=value" strings.
        Intent intent = Screens.intent(LocationPropertiesActivity.class.getName(), new String[] {"extra_location_id=2640729"});
        // setup() takes the activity through create, start and resume, so its views and menu
        // exist.
        activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        Screens.settle(activity);
    }

    @Test
    public void aRenameIsStoredAndComesBack() throws Exception {
        assertTrue(Screens.texts(activity).contains("Oxford"));
        // The rename action is reached through the options menu, and it shows the dialog read
        // below.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_rename);
        Screens.settle(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.location_name)).setText(" Oxford Town ");
        // The name is trimmed before it is stored: " Oxford Town " becomes "Oxford Town".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Oxford Town", LocationInfoCollection.geti().get("2640729").getName());
        // Going back sets the result intent, which tells the caller about the rename and carries
        // the prefixed id.
        activity.onBackPressed();
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_location_renamed", false));
        assertEquals("gn:2640729", result.getStringExtra("extra_location_id"));
    }

    /** The home's native landscape (its own again, as another test here picks a photo one) is named on the Landscape row, by its id's last part. */
    @Test
    public void theLandscapeRowNamesTheNativeLandscape() throws Exception {
        // The first entry of LANDSCAPES is used, since it is one of the native landscapes.
        String id = yo.host.RandomLandscapeController.LANDSCAPES[0];
        LocationInfoCollection.geti().get("2640729").setLandscapeId(id);
        Intent intent = Screens.intent(LocationPropertiesActivity.class.getName(), new String[] {"extra_location_id=2640729"});
        // A new screen is built after the change, so the row is filled from the new landscape id.
        Activity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        Screens.settle(properties);
        String shown = String.valueOf(properties.<android.widget.TextView>findViewById(R.id.landscape_name).getText());
        // The expected label is the part after the last dot, compared in lower case: for an id
        // "x.y.z" the row must read "z" in any letter case.
        assertEquals(id.substring(id.lastIndexOf('.') + 1), shown.toLowerCase(java.util.Locale.ROOT));
    }

    @Test
    public void thePickedLandscapeComesBack() throws Exception {
        // The notice makes the host fetch the server info again, and the wait lasts until that
        // info has landscape items to offer.
        App.geti().notifyDigestChange("2640729", "test");
        Servers.waitFor(() -> LocationInfoCollection.geti().get("2640729").serverInfo.getLandscapeItems() != null);
        assertTrue(Screens.tap(activity.getWindow().getDecorView(), "Landscape"));
        // Robolectric only records the intent the properties screen sends, so the test builds the
        // organizer from it by hand.
        Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
        Activity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, open).setup().get();
        Screens.settle(organizer);
        assertTrue(Screens.tap(organizer.getWindow().getDecorView(), "Oxford 2"));
        Intent pick = Shadows.shadowOf(organizer).getResultIntent();
        // The organizer's result is handed back as if the platform had delivered it to the
        // properties screen.
        Shadows.shadowOf(activity).receiveResult(open, Activity.RESULT_OK, pick);
        assertEquals(pick.getStringExtra("selectedLandscapeId"), LocationInfoCollection.geti().get("2640729").getLandscapeId());
        // The picked id must end with "/l/oxf2", the landscape tapped as "Oxford 2".
        assertTrue(pick.getStringExtra("selectedLandscapeId").endsWith("/l/oxf2"));
        Screens.settle(activity);
        assertTrue(Screens.texts(activity).contains("Oxford 2"));
    }

    @Test
    public void currentLocationAsksForThePermissionFirst() throws Exception {
        // The home entry uses "#home" as its id, with the is-home flag set.
        Intent intent = Screens.intent(LocationPropertiesActivity.class.getName(), new String[] {"extra_location_id=#home", "extra_is_home=true"});
        Activity home = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        home.<android.widget.CompoundButton>findViewById(R.id.use_current).setChecked(true);
        // Turning on the switch without the permission must first ask for fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Geo-location stays off while the request is still open.
        assertFalse(App.geti().getModel().getLocationManager().isGeoLocationEnabled());
    }
}
