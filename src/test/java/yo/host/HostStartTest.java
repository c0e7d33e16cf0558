package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.core.HostLoadTask;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    @Test
    public void theHostStarts() throws Exception {
        HostLoadTask task = Hosts.start();
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertTrue(App.geti().isModelLoaded());
        assertNotNull(App.geti().getModel().getLocationManager().resolveHomeId());
    }
}
