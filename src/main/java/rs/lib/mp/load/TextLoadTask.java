/*
 * Makes one OkHttp GET per start: doStart logs the request, refuses it while InternetLock is set,
 * and enqueues the call on the shared client. Both callbacks post back to the task's thread
 * controller, where an isFinished guard lets only the first ending count.
 */
package rs.lib.mp.load;

import java.io.IOException;

import okhttp3.Call;

import okhttp3.Request;
import okhttp3.Response;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.network.HttpClientProvider;
import rs.lib.mp.network.InternetLock;
import rs.lib.mp.network.RequestMonitor;
import rs.lib.mp.task.Task;

/**
 * Downloads the text at a URL over OkHttp, off the task's thread, and finishes on the task's
 * thread. A failed connection ends in "noConnection", an HTTP error status in "httpError".
 */
public class TextLoadTask extends Task {
    private final String url;
    private boolean forced;
    private String logName;
    /**
     * When set, RequestMonitor gets this stack instead of the task's own construction stack.
     */
    private Exception parentStack;
    private String text;
    /**
     * Kept so doCancel can cancel the request in flight.
     */
    private Call call;

    public TextLoadTask(String url) {
        this.url = url;
        setName("TextLoadTask, url=" + url);
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    /** A forced load skips caches on the way. */
    public void setForced(boolean value) {
        forced = value;
    }

    public void setLogName(String value) {
        logName = value;
    }

    public void setParentStack(Exception value) {
        parentStack = value;
    }

    @Override
    protected void doStart() {
        // Logged before the lock check, so a refused request still shows in the log.
        RequestMonitor.onRequest(url, parentStack != null ? parentStack : getConstructionStack(), logName, forced);
        if (InternetLock.isLocked()) {
            errorFinish(new RsError("internetAccessLocked", Translator.translate("Update error"), "InternetLock activated"));
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        // Asks caches along the way to revalidate with the server.
        if (forced) request.header("Cache-Control", "no-cache");
        call = HttpClientProvider.get().newCall(request.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // OkHttp calls back on its own threads, so the outcome is posted to the task's
                // thread.
                getThreadController().post(() -> {
                    // cancel has already finished the task by the time OkHttp reports the
                    // cancelled call as a failure, so that report stops here.
                    if (isFinished()) return;
                    RsError error = new RsError("noConnection", e, Translator.translate("No connection"));
                    error.setDetails("url=" + url);
                    errorFinish(error);
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body = null;
                IOException failure = null;
                // The body is read here on the OkHttp thread, since string() does I/O, and
                // try-with-resources closes the response.
                try (Response r = response) {
                    // A missing body counts as empty text.
                    body = r.body() != null ? r.body().string() : "";
                } catch (IOException e) {
                    failure = e;
                }
                final String result = body;
                final IOException readError = failure;
                final int code = response.code();
                getThreadController().post(() -> {
                    if (isFinished()) return;
                    if (readError != null) {
                        errorFinish(new RsError("loadError", readError, Translator.translate("Network error")));
                    } else if (code < 200 || code >= 300) {
                        errorFinish(new RsError("httpError", "Http error " + code, "url=" + url));
                    } else {
                        // text is set before done so finish listeners can read it.
                        text = result;
                        done();
                    }
                });
            }
        });
    }

    @Override
    protected void doCancel() {
        if (call != null) call.cancel();
    }
}
