/*
 * Resolves directories under one root fixed at construction: a landscapes folder in the app's
 * external files directory, or in internal files when external storage is unavailable.
 */
package yo.skyeraser.core;

import android.content.Context;

import java.io.File;

/** Where the photo landscape editor kept its landscapes on the device: type 1 "my" landscapes, type 4 imported ones. */
public class StoragePathResolver {
    private final File root;

    public StoragePathResolver(Context context) {
        File external = context.getExternalFilesDir(null);
        root = new File(external != null ? external : context.getFilesDir(), "landscapes");
    }

    public String getDirPath(int type) {
        switch (type) {
            case 1:
                return new File(root, "my").getPath();
            case 4:
                return new File(root, "imported").getPath();
            // Any other type throws, e.g. getDirPath(2).
            default:
                throw new IllegalArgumentException("unknown dir type " + type);
        }
    }
}
