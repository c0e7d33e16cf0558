/*
 * Exercises LandscapeWebClient against the test landscape server. It reads info, and likes and
 * dislikes with counts that persist. It expects null for an unknown id and for an unreachable
 * server. It also checks that LandscapeCardFragment fills its view model and its card image from
 * the server.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.landscape.card.CardViewModel;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.item.LandscapeItem;

import yo.lib.model.landscape.api.common.LandscapeWebClient;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;
import yo.lib.model.server.LandscapeServer;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class LandscapeWebClientTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    @Test
    public void theClientReadsALandscapesInfoAndItsLikeIsCounted() throws Exception {
        Hosts.start();
        LandscapeWebClient client = new LandscapeWebClient();
        ServerLandscapeInfo info = client.getInfo("oxf1");
        assertEquals("Oxford 1", info.getName());
        // like returns the updated info. Reading again must show the same count, so the like is
        // kept by the server, and dislike brings the count back.
        assertEquals(info.getLikes() + 1, client.like("oxf1").getLikes());
        assertEquals(info.getLikes() + 1, client.getInfo("oxf1").getLikes());
        assertEquals(info.getLikes(), client.dislike("oxf1").getLikes());
        assertNull(client.getInfo("unknown"));
    }

    @Test
    public void aLikeWhileTheServerIsDownGivesNoInfo() {
        // The API is pointed at local port 1 so the request fails; the client must then return
        // null.
        LandscapeServer.apiUrl = "http://127.0.0.1:1/api/";
        assertNull(new LandscapeWebClient().like("oxf1"));
    }

    @Test
    public void theCardShowsTheLandscapesInfoFromTheServer() throws Exception {
        Hosts.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                LandscapeCardFragment.COMPANION.newInstance(new LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("oxf2")))).commitNow();
        // The activity-scoped provider yields the CardViewModel that the test waits on for the
        // server info.
        CardViewModel model = new ViewModelProvider(activity).get(CardViewModel.class);
        Servers.waitFor(() -> model.getInfo() != null);
        assertEquals("Oxford 2", model.getInfo().getName());
        ImageView card = activity.findViewById(yo.app.R.id.card);
        // The card image loads asynchronously, so seeing a drawable arrive is the check.
        Servers.waitFor(() -> card.getDrawable() != null);
    }
}
