package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(info.getLikes() + 1, client.like("oxf1").getLikes());
        assertEquals(info.getLikes() + 1, client.getInfo("oxf1").getLikes());
        assertEquals(info.getLikes(), client.dislike("oxf1").getLikes());
        assertNull(client.getInfo("unknown"));
    }

    @Test
    public void aLikeWhileTheServerIsDownGivesNoInfo() {
        LandscapeServer.apiUrl = "http://127.0.0.1:1/api/";
        assertNull(new LandscapeWebClient().like("oxf1"));
    }
}
