/*
 * Seeds the cache's weather directory with two files and backdates one. It then starts the host
 * and waits until the start-up purge has deleted the old file, while the fresh one must stay.
 */
package yo.host.worker;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.App;
import yo.test.Hosts;
import yo.test.Servers;

/** Its own class: WorkManager runs the purge at the host's first start in the process. */
@RunWith(RobolectricTestRunner.class)
public class WeatherCachePurgeTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /** The cache purge that the host's start runs deletes a weather file over seven days old and keeps a newer one. */
    @Test
    public void theCachePurgeDeletesOldWeatherFiles() throws Exception {
        File dir = new File(App.get().getContext().getCacheDir(), "weather");
        File old = new File(dir, "old.json"), fresh = new File(dir, "fresh.json");
        dir.mkdirs();
        Files.write(old.toPath(), "{}".getBytes());
        Files.write(fresh.toPath(), "{}".getBytes());
        // 8 × 24 × 3600000 ms is 691200000 ms, eight days back and one day past the seven-day
        // limit. setLastModified can return false, hence the assert.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L));
        Hosts.start();
        Servers.waitFor(() -> !old.exists());
        assertTrue(fresh.exists());
    }
}
