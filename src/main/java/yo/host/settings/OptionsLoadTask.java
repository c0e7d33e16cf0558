/*
 * Loads the options JSON from disk as a JsonDiskLoad task. The constructor creates the Options
 * object for filesDir/options.json and picks the source file. onParsed hands the parsed JSON to
 * Options.getToLoad(), and doFinish marks that object loaded and applies it.
 */
package yo.host.settings;

import java.io.File;

import org.json.JSONObject;

import app.core.AppLog;
import app.json.JsonDiskLoad;

import rs.lib.mp.task.TaskEvent;

import yo.host.App;
import yo.lib.model.repository.Options;

/**
 * Loads options from local disk.
 */
public class OptionsLoadTask extends JsonDiskLoad {

    public OptionsLoadTask() {
        Options options = Options.instantiate(App.geti().getContext().getFilesDir().getAbsolutePath() + "/options.json");
        if (Options.LOAD_TEST_FILE) {
            setAssetsPath("test_options.js");
            return;
        }
        String path = options.getPath();
        File file = new File(path);
        // fall back to the previous copy when the main file is missing
        if (!file.exists()) {
            // If neither file exists the main path is kept, and setIgnoreMissing(true) lets the
            // load proceed without it.
            File oldFile = new File(path + ".oldFile");
            if (oldFile.exists()) {
                file = oldFile;
            }
        }
        setFile(file);
        setIgnoreMissing(true);
    }

    @Override
    protected void onParsed(JSONObject myJson) {
        Options options = Options.getToLoad();
        if (options == null) {
            throw new IllegalStateException("options is null");
        }
        if (myJson == null) {
            throw new IllegalStateException("OptionsLoadTask, myJson is null, skipped");
        }
        options.setJson(myJson);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Marks the options loaded and applies them even when loading failed, so startup continues
        // with whatever JSON Options already holds; the error is only logged.
        Options options = Options.getToLoad();
        options.setLoaded(true);
        options.apply();

        if (!isSuccess()) {
            AppLog.error("Options read, error", "error...\n" + getError().toString());
        }
    }
}
