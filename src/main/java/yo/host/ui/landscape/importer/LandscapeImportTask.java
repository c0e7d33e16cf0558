/*
 * A worker task that checks the content is a landscape, creates a new file in the imported folder,
 * copies the content into it, and leaves the new URI as the result. createFile and openInput also
 * serve other code, such as ContentInfoReader's stream.
 */
package yo.host.ui.landscape.importer;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.common.io.StreamUtil;
import core.lib.RsSystemContext;
import rs.lib.mp.disk.WorkerTask;
import yo.host.App;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.content.info.ContentInfo;
import yo.host.ui.landscape.content.info.ContentInfoReader;
import yo.skyeraser.core.StoragePathResolver;

/**
 * Imports a landscape file: the content must be a landscape (ContentInfoReader); it is copied into
 * the landscape storage's imported folder, and the copy's URI (getResultUri) is the landscape's id.
 */
public class LandscapeImportTask extends WorkerTask<Uri> {
    /** The entry that every landscape file holds. */
    public static final String MANIFEST = "manifest.json";

    private final Uri uri;

    public LandscapeImportTask(Uri uri) {
        this.uri = uri;
    }

    public Uri getResultUri() {
        return result;
    }

    @Override
    protected void doRun() throws Exception {
        Context context = RsSystemContext.getContext();
        ContentInfo info = ContentInfoReader.read(context, uri);
        // Unreadable content and content without the manifest both fail the task with an
        // IOException before any file is made.
        if (info == null || !info.isLandscape) throw new IOException("not a landscape: " + uri);
        // The file is named from the current time in milliseconds, followed by .yla.
        Uri target = createFile(LandscapeStorage.DirType.IMPORTED, System.currentTimeMillis() + ".yla");
        try (InputStream in = openInput(context, uri); OutputStream out = context.getContentResolver().openOutputStream(target)) {
            StreamUtil.copy(in, out);
        }
        // result is set only after the copy completes, so a failed copy never sets it.
        result = target;
    }

    /**
     * A new file in a folder of the landscape storage: the storage the user chose when it is
     * ready, else the app's own landscape folder of that kind.
     */
    public static Uri createFile(LandscapeStorage.DirType type, String name) throws IOException {
        LandscapeStorage storage = App.geti().getConfig().getLandscapeStorage();
        // Falls back to the app's own folder when the storage is not ready or has no folder of
        // that kind.
        DocumentFile dir = storage.isStorageReady() ? storage.getDirectoryOrNull(type) : null;
        if (dir != null) {
            DocumentFile file = dir.createFile("application/zip", name);
            // DocumentFile.createFile returns null on failure, which is turned into an
            // IOException.
            if (file == null) throw new IOException("cannot create " + name);
            return file.getUri();
        }
        // MY maps to one directory code of StoragePathResolver, and every other kind maps to
        // another.
        File folder = new File(new StoragePathResolver(RsSystemContext.getContext()).getDirPath(type == LandscapeStorage.DirType.MY ? 1 : 4));
        // A folder that is missing and cannot be made throws. Only the file's URI is made here,
        // not the file itself.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        return Uri.fromFile(new File(folder, name));
    }

    public static InputStream openInput(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // Turns a null stream into an IOException, so callers never get null.
        if (in == null) throw new IOException("cannot read " + uri);
        return in;
    }
}
