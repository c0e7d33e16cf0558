/*
 * Tests the TV landscape flow against the replacement servers. The home's location info is
 * downloaded first, and the TV screen is waited on until its temperature text appears. The
 * landscape browser is then built from the intent the TV fragment recorded. A locked and then a
 * free native landscape are clicked through LandscapeViewModel, checking that only the free one
 * changes the home's landscape id.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.App;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.test.Hosts;
import yo.test.Servers;
import yo.tv.landscapes.LandscapeBrowseActivity;
import yo.tv.landscapes.LandscapeBrowseFragment;
import yo.tv.landscapes.LandscapeItem;

@RunWith(RobolectricTestRunner.class)
public class TvLandscapesTest {
    @After
    public void tearDown() throws InterruptedException {
        // Drains background work left by the test before Robolectric resets the looper.
        Servers.settle();
    }

    @Test
    public void theTvScreenOpensTheBrowserWhereAPickBecomesTheLocationsLandscape() throws Exception {
        Hosts.start();
        LocationManager manager = App.geti().getModel().getLocationManager();
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new ServerLocationInfoRequest(manager.resolveHomeId()), manager);
        // The home info must be downloaded before the TV screen starts, since the test waits on it
        // to finish first.
        download.start();
        Servers.waitFor(download::isFinished);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvFragment fragment = (TvFragment) tv.getSupportFragmentManager().getFragments().get(0);
        // no weather job has run: the screen loads the home's weather itself
        Servers.waitFor(() -> ((android.widget.TextView) ((android.view.ViewGroup) fragment.getView()).getChildAt(1)).getText().toString().matches("-?\\d+°.*"));
        fragment.openLandscapeOrganizer(null);
        // Under Robolectric the organizer's start is only recorded, so the browser activity is
        // built from that intent by hand.
        Intent intent = Shadows.shadowOf(tv).getNextStartedActivity();
        LandscapeBrowseActivity browser = Robolectric.buildActivity(LandscapeBrowseActivity.class, intent).setup().get();
        LandscapeBrowseFragment browse = (LandscapeBrowseFragment) browser.getSupportFragmentManager().getFragments().get(0);
        ArrayObjectAdapter rows = (ArrayObjectAdapter) browse.getAdapter();
        // Row 1 holds the native landscapes, with a free item first and a locked one second.
        assertEquals(2, rows.size());
        ArrayObjectAdapter natives = (ArrayObjectAdapter) ((ListRow) rows.get(1)).getAdapter();
        LandscapeItem free = (LandscapeItem) natives.get(0);
        LandscapeItem locked = (LandscapeItem) natives.get(1);
        assertTrue(locked.getItem().isLocked());

        LandscapeViewModel model = new androidx.lifecycle.ViewModelProvider(browser).get(LandscapeViewModel.class);
        // resolveCityId gives the id under which the collection holds the home's info.
        String homeId = manager.resolveCityId("#home");
        // Recorded so the locked click can be shown to leave it unchanged.
        String before = LocationInfoCollection.geti().get(homeId).findLandscapeId();
        model.onItemClick(1, locked.getItem());
        // The locked pick shows a dialog and leaves the home's landscape as it was.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(before, LocationInfoCollection.geti().get(homeId).findLandscapeId());
        model.onItemClick(0, free.getItem());
        // The free pick becomes the home's landscape right away, without a wait.
        assertEquals(free.getItem().getInfo().getId(), LocationInfoCollection.geti().get(homeId).findLandscapeId());
    }
}
