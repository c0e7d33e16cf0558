/*
 * Works as a one-shot screen that shows nothing. doCreate checks the request, then a worker thread
 * writes the photo into a new zip landscape file and may delete the source. The result hops back
 * to the activity's controller thread, where finishWith registers the landscape and sets the
 * answer.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import app.common.io.StreamUtil;
import app.core.AppLog;
import app.core.ui.BaseActivity;
import rs.lib.mp.Threads;
import yo.host.App;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.importer.LandscapeImportTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * Makes a photo a new landscape, in its plainest form: the photo is kept as it is (no sky is
 * erased) and stored as a landscape file in the landscape storage's "my" folder. The result gives
 * the landscape's id (the file's URI) as the data, the editor's params back, and
 * param_landscape_updated.
 */
public class SkyEraserActivity extends BaseActivity<Fragment> {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";

    public SkyEraserActivity() {
        super(App.geti().mainThread);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri photo = intent.getData();
        // A restored instance finishes rather than writing a second file, and a wrong action or
        // missing data URI leaves nothing to store.
        if (savedInstanceState != null || !ACTION_OPEN_NEW_PHOTO.equals(intent.getAction()) || photo == null) {
            finish();
            return;
        }
        Threads.getWorkerThreadController().post(() -> {
            // Stays null only when store throws; a failed delete after a successful store still
            // returns the new landscape.
            Uri landscape = null;
            try {
                landscape = store(photo);
                if (intent.getBooleanExtra("param_remove_source", false)) getContentResolver().delete(photo, null, null);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            Uri id = landscape;
            controller.post(() -> finishWith(id, intent));
        });
    }

    /** The photo and its manifest in a landscape file. */
    private Uri store(Uri photo) throws Exception {
        // The name serves both as the file name, with the .yla suffix, and as the manifest's name.
        String name = "photo_" + System.currentTimeMillis();
        Uri target = LandscapeImportTask.createFile(LandscapeStorage.DirType.MY, name + ".yla");
        // Resources close in reverse order: the zip first, which finishes its entries, then the
        // output, then the input.
        try (InputStream in = LandscapeImportTask.openInput(this, photo);
             OutputStream out = getContentResolver().openOutputStream(target);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // The manifest entry comes first, a JSON object with type picture and the name; the
            // photo's bytes follow unchanged as photo.jpg.
            zip.putNextEntry(new ZipEntry(LandscapeImportTask.MANIFEST));
            zip.write(new JSONObject().put("type", "picture").put("name", name).toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            StreamUtil.copy(in, zip);
        }
        return target;
    }

    private void finishWith(Uri landscape, Intent request) {
        if (landscape == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            // Records the new landscape's info, keyed by its URI string, before the OK result is
            // set.
            LandscapeInfoCollection.geti().put(new LandscapeInfo(landscape.toString()));
            LandscapeInfoCollection.geti().apply();
            Intent result = new Intent().setData(landscape).putExtra("param_landscape_updated", true);
            if (request.hasExtra("extra_params")) result.putExtra("extra_params", request.getBundleExtra("extra_params"));
            setResult(Activity.RESULT_OK, result);
        }
        finish();
    }
}
