/*
 * Runs file and JSON download tasks against a local HTTP server that starts before each test and
 * stops after it. The server picks its reply from the request path, so each test gets a given
 * success, failure or HTTP status by choosing a URL. waitFor drives the main looper until a task
 * reaches the awaited state. Each outcome is then read through the task's error id.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kotlinx.serialization.json.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.task.Task;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so no fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The suffixes are tested in order, so fail.json and error.json are caught before the
            // general .json answer. Any other path, such as a .ylp file, gets the plain text body.
            String body = path.endsWith("fail.json") ? "{\"result\":\"failure\"}"
                : path.endsWith("error.json") ? "{\"error\":{\"$t\":\"unknown location\"}}"
                : path.endsWith(".json") ? "{\"result\":\"ok\",\"n\":\"3\"}" : "landscape bytes";
            // The status depends only on "missing" in the path, not on the body. /l/missing.ylp
            // answers 404 with the landscape text, and /missing.json answers 404 with the ok JSON.
            int code = path.contains("missing") ? 404 : 200;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, so the client reads exactly that
            // many bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each pass runs the queued main looper work, where task callbacks arrive, then sleeps 10 ms.
     * 1000 passes give about ten seconds before the final assert reports a timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void fileDownloadSharedByTwoTasks() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "landscapes");
        FileDownloadTask first = new FileDownloadTask(base + "/l/ocean.ylp", dir);
        FileDownloadTask second = new FileDownloadTask(base + "/l/ocean.ylp", dir);
        first.start();
        second.start();
        // Only the second task is awaited. The assert on the first then expects both downloads of
        // the same URL into the same folder to have ended together.
        waitFor(second::isFinished);
        assertTrue(first.isSuccess());
        assertNull(second.getError());
        assertEquals("landscape bytes", new String(Files.readAllBytes(second.file.toPath()), StandardCharsets.UTF_8));
        // No ocean.ylp.download file may be left in the folder once the download has ended.
        assertTrue(!new File(dir, "ocean.ylp.download").exists());

        FileDownloadTask missing = new FileDownloadTask(base + "/l/missing.ylp", dir);
        missing.start();
        // The wait is on the error, not on finishing, because the failed task stays open after the
        // 404. Only the cancel below makes it finished.
        waitFor(() -> missing.getError() != null);
        assertEquals("loadError", missing.getError().getId());
        missing.cancel();
        assertTrue(missing.isFinished());
    }

    @Test
    public void jsonDownloadAndTheServersErrorAnswer() throws Exception {
        JsonDownloadTask ok = new JsonDownloadTask(base + "/w.json");
        ok.start();
        waitFor(ok::isFinished);
        assertEquals("3", JsonHelper.getString((JsonObject) ok.getJson(), "n"));

        // A failure result and an error object in the body both end in the same client error id,
        // even though the HTTP status is 200.
        for (String name : new String[]{"/fail.json", "/error.json"}) {
            JsonDownloadTask failed = new JsonDownloadTask(base + name);
            failed.start();
            waitFor(failed::isFinished);
            assertEquals("error", failed.getError().getId());
        }

        JsonDownloadTask missing = new JsonDownloadTask(base + "/missing.json");
        missing.start();
        waitFor(missing::isFinished);
        assertEquals("httpError", missing.getError().getId());

        // With the server stopped, the port refuses connections, and the task reports this as
        // noConnection rather than as an HTTP status.
        server.stop(0);
        Task offline = new JsonDownloadTask(base + "/w.json");
        offline.start();
        waitFor(offline::isFinished);
        assertEquals("noConnection", offline.getError().getId());
    }
}
