/*
 * Loads one JSON document from an app asset path or a file on a background thread and completes
 * the task with the result. doStart picks the source and builds a LoadRunnable that records it on
 * the task. It runs the loader on the injected executor if one is set, or else on a new Thread
 * counted in AppLog's thread counters. The runnable reads the text and hands it to parseJson,
 * which builds the JSONObject, calls onParsed on the worker thread, then posts the finish to the
 * task's thread controller. Errors are posted to errorFinish on that controller in the same way.
 */
package app.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import yo.host.App;
import app.core.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.ExceptionUtil;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.Task2;

public class JsonDiskLoad extends Task2 {
    /**
     * run reads the asset whenever assetsPath is non-null and uses file only otherwise, so a set
     * asset path takes precedence over a file.
     */
    private String assetsPath;
    private File file;

    public JsonDiskLoad() {
    }

    protected final String getAssetsPath() {
        return assetsPath;
    }

    protected final File getFile() {
        return file;
    }

    protected final void setAssetsPath(String value) {
        assetsPath = value;
    }

    protected final void setFile(File value) {
        file = value;
    }

    private boolean ignoreMissing;

    /** If true and the file is missing, the load finishes with done() without reading it. */
    public final void setIgnoreMissing(boolean value) {
        ignoreMissing = value;
    }

    /**
     * When null, doStart starts a dedicated Thread per load and finishLoad decrements
     * AppLog.runningThreadCount to balance the increment made there.
     */
    private Executor executor;
    /**
     * Replaced on each doStart call.
     */
    private LoadRunnable loader;

    @Override
    public String toString() {
        return "JsonDiskLoad, assetsPath=" + assetsPath;
    }

    /** Subclasses override this to receive the parsed json. */
    protected void onParsed(JSONObject json) {
        throw null;
    }

    protected final void onLoadStart(JSONObject json) {
    }

    private final class LoadRunnable implements Runnable {
        // The constructors record the load source on the outer task.
        public LoadRunnable(String assetsPath) {
            setAssetsPath(assetsPath);
        }

        public LoadRunnable(File file) {
            setFile(file);
        }

        @Override
        public void run() {
            JSONObject json = null;
            // json was just set to null, so onLoadStart receives null here.
            onLoadStart(json);
            Exception exception = null;
            try {
                if (getAssetsPath() != null) {
                    InputStream stream = App.geti().getAssetManager().open(getAssetsPath());
                    // The buffer is sized from available() and filled by a single read, then
                    // decoded as UTF-8.
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    String jsonText = new String(buffer, Charsets.UTF_8);
                    // parseJson runs on this worker thread and posts the finish itself, before the
                    // stream is closed.
                    parseJson(jsonText);

                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        exception = e;
                        e.printStackTrace();
                    }
                } else {
                    if (getFile() != null) {
                        String jsonText = FileUtil.INSTANCE.readText(getFile());
                        // A null read result ends the task with a generic error that carries no
                        // cause message.
                        if (jsonText == null) {
                            handleError(JsonDiskLoad.this, new RsError("error", "Error"));
                            return;
                        }

                        parseJson(jsonText);
                    }
                }
            }
            catch (IOException e) {
                exception = e;
                AppLog.error(StringsKt.trimIndent("Failed loading json, path: " + getAssetsPath() + ", e...\n" + exception));
            } catch (JSONException e) {
                exception = e;
                AppLog.error(StringsKt.trimIndent("Json parsing error, path: " + getAssetsPath() + ", e...\n" + exception));
            }

            if (exception != null) {
                // handleError posts errorFinish to the thread controller instead of finishing on
                // this worker thread.
                handleError(JsonDiskLoad.this, new RsError("error", "Error", exception != null ? exception.getMessage() : null));
                return;
            }
        }

    }

    /**
     * Posting moves errorFinish onto the task's thread controller, so the error completes there
     * and not on the loader thread.
     */
    private final void finishWithError(final RsError error) {
        RsRunnable runnable = new RsRunnable() {
            @Override
            public void run() {
                errorFinish(error);
            }
        };
        getThreadController().post(runnable);
    }

    /**
     * Runs on the thread controller. The json argument is not stored, so subclasses must take the
     * data in onParsed, which runs before this. A cancelled task skips done().
     */
    private final void finishLoad(JSONObject json) {
        if (executor == null) {
            // Happens before the cancel check, so a cancelled thread-per-load is still counted
            // out.
            AppLog.runningThreadCount -= 1L;
        }

        if (isCancelled()) {
            return;
        }

        done();
    }

    @Override
    protected void doStart() {
        // With ignoreMissing, a nonexistent file completes at once via done() on the calling
        // thread, and no loader or thread is created.
        if (file != null) {
            if (this.ignoreMissing && !file.exists()) {
                done();
                return;
            }

            this.loader = new LoadRunnable(file);
        } else {
            String path = this.assetsPath;
            this.loader = new LoadRunnable(path);
        }

        Executor executor = this.executor;
        if (executor != null) {
            executor.execute(this.loader);
        } else {
            // totalThreadCount only grows; runningThreadCount is decremented again in finishLoad.
            // Both feed the message below.
            AppLog.totalThreadCount = AppLog.totalThreadCount + 1L;
            AppLog.runningThreadCount += 1L;

            try {
                (new Thread(this.loader)).start();
            } catch (OutOfMemoryError e) {
                String message = StringsKt.trimIndent("\n    Looks like too many download threads, running=" + AppLog.runningThreadCount + ", total=" + AppLog.totalThreadCount + "\n    caused by " + ExceptionUtil.format(e) + "\n    ");
                throw new RuntimeException(message);
            }
        }
    }

    private final void parseJson(final String jsonText) throws JSONException {
        long t = System.currentTimeMillis();
        final JSONObject json;
        // Empty text yields a null object. For "", onParsed is skipped but handleParsed(null) is
        // still posted, so finishLoad calls done() and an empty file completes successfully.
        if(!Intrinsics.areEqual(jsonText, "")) {
            json = new JSONObject(jsonText);
        } else json = null;
        // Parse time in milliseconds, logged only when AppLog.verbose is set.
        long dt = System.currentTimeMillis() - t;
        if (AppLog.verbose) {
            AppLog.log("json parsed, ms=" + dt + ", path: " + assetsPath);
        }

        if (json != null) {
            // Called on the loader thread, before the finish is posted.
            onParsed(json);
        }

        RsRunnable runnable = new RsRunnable() {
            @Override
            public void run() {
                handleParsed(JsonDiskLoad.this, json);
            }
        };
        this.getThreadController().post(runnable);
    }

    /**
     * Static entry points the runnables use to reach the private finish methods.
     */
    public static final void handleParsed(JsonDiskLoad load, JSONObject json) {
        load.finishLoad(json);

    }

    public static final void handleError(JsonDiskLoad load, RsError error) {
        load.finishWithError(error);

    }
}
