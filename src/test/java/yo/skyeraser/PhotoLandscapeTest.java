/*
 * Turns a small file named as a photo into a landscape through SkyEraserActivity and checks the
 * result the activity returns. That result includes the caller's params given back, the landscape
 * registered in the collection, and the content info telling the photo from the landscape. It then
 * imports that landscape, which must succeed into an "imported" folder. Importing a text file must
 * fail, and reading a missing file must give no info.
 */
package yo.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import yo.host.App;
import yo.host.ui.landscape.content.info.ContentInfo;
import yo.host.ui.landscape.content.info.ContentInfoReader;
import yo.host.ui.landscape.importer.LandscapeImportTask;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /**
     * Writes the bytes into the app's cache directory, replacing any file of that name, and
     * returns a file: Uri to it.
     */
    private static Uri file(String name, byte[] bytes) throws Exception {
        File f = new File(App.geti().getContext().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    /**
     * Starts an import and blocks until it finishes, so the caller can read its success, error and
     * result.
     */
    private static LandscapeImportTask importing(Uri uri) throws InterruptedException {
        LandscapeImportTask task = new LandscapeImportTask(uri);
        task.start();
        Servers.waitFor(task::isFinished);
        return task;
    }

    @Test
    public void aPhotoBecomesANewLandscapeThatImportsAndOtherFilesDoNot() throws Exception {
        Hosts.start();
        Uri photo = file("photo.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3});
        Bundle params = new Bundle();
        params.putString("k", "v");
        // The extra_params bundle goes in with one entry and is expected back unchanged in the
        // result intent.
        Intent intent = new Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, photo).putExtra("extra_params", params);
        Activity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
        // The activity finishes itself once the landscape is made, so the result is read only
        // after that.
        Servers.waitFor(activity::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        assertEquals("v", result.getBundleExtra("extra_params").getString("k"));
        // The result's data string is the key of the new landscape in the collection.
        assertNotNull(LandscapeInfoCollection.geti().get(result.getDataString()));
        ContentInfo info = ContentInfoReader.read(activity, result.getData());
        // The made landscape reads as a landscape and not a photo, while its source file still
        // reads as a photo.
        assertTrue(info.isLandscape && !info.isPhoto);
        assertTrue(ContentInfoReader.read(activity, photo).isPhoto);

        LandscapeImportTask imported = importing(result.getData());
        assertTrue(String.valueOf(imported.getError()), imported.isSuccess());
        // A successful import puts its result in a directory named "imported".
        assertEquals("imported", new File(imported.getResultUri().getPath()).getParentFile().getName());

        // A text file is not a landscape, so the import ends with an error.
        LandscapeImportTask text = importing(file("notes.txt", "not a landscape".getBytes()));
        assertNotNull(text.getError());
        // Content info for a file that does not exist is null.
        assertNull(ContentInfoReader.read(activity, Uri.fromFile(new File("/nonexistent"))));
    }
}
