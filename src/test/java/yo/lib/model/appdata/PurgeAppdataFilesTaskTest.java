/*
 * Places three files under the app's appdata directory and records expiry rows in OptionsDatabase
 * for two of their top folders. It then runs PurgeAppdataFilesTask. Files under an expired record,
 * or under no record, must move to an appdata folder in the storage directory, and their rows must
 * go. The unexpired folder and its row stay.
 */
package yo.lib.model.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.platform.device.IntentLauncher;
import rs.lib.mp.time.TimeUtils;
import yo.host.App;
import yo.lib.model.database.OptionsDatabase;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class PurgeAppdataFilesTaskTest {
    /**
     * Creates parent folders as needed and writes the relative path as the content, so each file
     * is non-empty and tells where it came from.
     */
    private static void file(File dir, String path) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
    }

    /**
     * A record names a folder path relative to appdata, with its expiry stored as a GMT string.
     */
    private static void record(String path, long expires) {
        ContentValues v = new ContentValues();
        v.put("path", path);
        v.put("expiration_gmt", TimeUtils.formatGmt(expires));
        OptionsDatabase.getDb().insert("appdata_file", null, v);
    }

    @Test
    public void expiredAndUnrecordedFilesAreMovedOutWithTheirRecords() throws Exception {
        Hosts.start();
        File appdata = new File(App.get().getContext().getFilesDir(), "appdata");
        file(appdata, "old/a.png");
        file(appdata, "new/b.png");
        // stray.png has no record at all, which must make it purgeable too.
        file(appdata, "stray.png");
        // One hour back and one hour ahead put the two folders 3600000 ms on either side of now.
        record("old", TimeUtils.now() - 3600_000L);
        record("new", TimeUtils.now() + 3600_000L);

        PurgeAppdataFilesTask task = new PurgeAppdataFilesTask();
        task.start();
        Servers.waitFor(task::isFinished);
        File out = new File(IntentLauncher.getStorageDir(App.get().getContext()), "appdata");
        assertTrue(new File(out, "old/a.png").exists());
        assertTrue(new File(out, "stray.png").exists());
        assertFalse(new File(out, "new/b.png").exists());
        assertFalse(new File(appdata, "old/a.png").exists());
        assertFalse(new File(appdata, "stray.png").exists());
        assertTrue(new File(appdata, "new/b.png").exists());
        try (android.database.Cursor c = OptionsDatabase.getDb().rawQuery("SELECT path FROM appdata_file", null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals("new", c.getString(0));
        }
    }
}
