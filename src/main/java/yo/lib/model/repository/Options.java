/*
 * Keeps the app's options as one JSON object in a replaceable singleton and writes it to the file
 * at path. invalidate marks the options dirty, fires onChange and schedules apply through a
 * ValidateCall. apply first writes path plus .tmp, then moves the current file to the .oldFile
 * name, and finally renames the temporary file into place.
 */
package yo.lib.model.repository;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.AppLog;
import app.json.JsonUtil;
import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ValidateCall;

/**
 * The options repository: one JSON document kept in options.json in the app's files dir. Writers
 * change the JSON and call invalidate(); the file is written once per main-thread pass, and only
 * after the load has finished and modifications are enabled. A save keeps the previous file as
 * "options.json.oldFile" until the new one is in place.
 */
public class Options {
    /** Loads test_options.js from the assets instead of the file. */
    public static boolean LOAD_TEST_FILE = false;

    /**
     * Until instantiate is called, the shared instance has a null path.
     */
    private static Options instance = new Options(null);

    /** Fires after the options changed; onBeforeSave fires before they are written. */
    public final Signal<Event> onChange = new Signal<>();
    public final Signal<Event> onBeforeSave = new Signal<>();

    private final String path;
    private JSONObject json = new JSONObject();
    private boolean loaded;
    private boolean modificationsEnabled;
    private boolean mainThreadProtection;
    private boolean dirty;
    /**
     * Runs apply each time invalidate schedules it.
     */
    private final ValidateCall save = new ValidateCall(this::apply, "Options.save");

    private Options(String path) {
        this.path = path;
    }

    public static Options instantiate(String path) {
        // Replaces the shared instance; an Options fetched before keeps its own path, JSON and
        // signal listeners.
        instance = new Options(path);
        return instance;
    }

    /** The options that are being loaded. */
    public static Options getToLoad() {
        return instance;
    }

    public static Options getInstance() {
        return instance;
    }

    public static Options getRead() {
        return instance;
    }

    public static Options getWrite() {
        return instance;
    }

    public static Options geti(boolean write) {
        return instance;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getJson() {
        // Once enableMainThreadProtection has been called, every read of the JSON goes through the
        // thread controller's check.
        if (mainThreadProtection) Threads.getMpThreadController().checkThread();
        return json;
    }

    public void setJson(JSONObject value) {
        // Null is stored as an empty object, so getJson never returns null.
        json = value == null ? new JSONObject() : value;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean value) {
        loaded = value;
    }

    /** From now on the options may be written; changes made before are written now. */
    public void enableModifications() {
        modificationsEnabled = true;
        // Only a change made while writes were off causes a save here.
        if (dirty) invalidate();
    }

    public void enableMainThreadProtection() {
        mainThreadProtection = true;
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // A snapshot of the top-level keys; later changes to the JSON do not alter the returned
        // list.
        for (Iterator<String> i = json.keys(); i.hasNext(); ) keys.add(i.next());
        return keys;
    }

    public Object get(String key) {
        return JsonUtil.getValue(json, key);
    }

    /** Marks the options changed; they are written on the main thread's next pass. */
    public void invalidate() {
        dirty = true;
        onChange.dispatch(new Event(Event.CHANGE));
        save.schedule();
    }

    /** Writes the options now if they changed and may be written. */
    public void apply() {
        // An early return leaves dirty set, so the skipped save happens on the next invalidate or
        // on enableModifications.
        if (!dirty || !loaded || !modificationsEnabled) return;
        // Dispatched before the file is written, so changes a listener makes to the JSON here are
        // part of this write.
        onBeforeSave.dispatch(new Event("beforeSave"));
        dirty = false;
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        File old = new File(path + ".oldFile");
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                // Written with two-space indent and UTF-8 encoding.
                out.write(json.toString(2).getBytes("UTF-8"));
            }
            // File.renameTo is not guaranteed to replace an existing file, so the current file is
            // moved aside first; if that fails, the new content stays only in the .tmp file.
            if (file.exists() && !file.renameTo(old)) throw new IOException("can't keep " + file);
            if (!tmp.renameTo(file)) throw new IOException("can't write " + file);
            // Reached only once the new file is in place.
            old.delete();
        } catch (IOException | JSONException e) {
            // IO and JSON errors end the save with a log entry; nothing is thrown to the caller.
            AppLog.logException(e);
        }
    }
}
