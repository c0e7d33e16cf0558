/*
 * Starts one ReplacementServer for the whole JVM and points YoServer's URL and location server URL
 * at it. It also gives tests two ways to drain background work: settle waits on the worker thread
 * and idles the main looper until it stays quiet, and waitFor idles until a condition holds. start
 * must run before any code that contacts the servers.
 */
package yo.test;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import app.weather.service.data.server.YoServer;
import replacement.ReplacementServer;
import rs.lib.mp.Threads;

/** Starts the replacement servers once for the test JVM and points the app at them. */
public final class Servers {
    /**
     * Created lazily in start under the class lock, then shared by every test in the JVM.
     */
    private static ReplacementServer server;

    private Servers() {
    }

    public static synchronized String start() {
        // Port 0 is passed, so the URL is built from whatever getPort reports.
        if (server == null) server = ReplacementServer.start(0, Paths.get("stubs/server/places.tsv"));
        String url = "http://127.0.0.1:" + server.getPort();
        // The URLs are set again on every call, even when the server is already running.
        YoServer.configure(url, null);
        YoServer.locationServerUrl = url;
        return url;
    }

    /**
     * Lets the work that the worker thread, the main looper and the loads still on their way hold
     * run out, until the main looper has stayed idle a while, so that no task is left half done
     * when Robolectric resets the looper for the next test.
     */
    public static void settle() throws InterruptedException {
        // Counts consecutive rounds in which the main looper was already idle; the loop ends after
        // 10 such rounds or 300 rounds in all.
        int quiet = 0;
        for (int round = 0; round < 300 && quiet < 10; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            // The latch is released only once the worker thread reaches this task. Waiting on it
            // flushes what was posted before, for at most 5 seconds, and a timeout goes
            // unreported.
            Threads.getWorkerThreadController().post(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
            org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
            // Checked before idle(), so a round counts as quiet only if nothing was queued.
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the ten seconds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
