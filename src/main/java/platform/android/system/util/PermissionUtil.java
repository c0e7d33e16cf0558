/*
 * Permission checks through ContextCompat; hasReadAccess allows paths inside the app's own
 * directories outright and otherwise checks the read permission of the running API level.
 */
package platform.android.system.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import androidx.core.content.ContextCompat;

/** Runtime permission checks. */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The same check, under the name PermissionUtils had. */
    public static boolean hasPermission(Context context, String permission) {
        return isGranted(context, permission);
    }

    /** Whether a file URI can be read: files of the app itself always, others with the storage (or, from API 33, media) permission. */
    public static boolean hasReadAccess(Context context, Uri uri) {
        // A URI with no path skips the own-directory test.
        String path = uri.getPath();
        // The parent of the external files dir is the app's own folder under Android/data, which
        // covers its files and cache.
        if (path != null && (isUnder(path, new File(context.getApplicationInfo().dataDir))
            || isUnder(path, parentOf(context.getExternalFilesDir(null))))) return true;
        return isGranted(context, Build.VERSION.SDK_INT >= 33
            ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE");
    }

    private static File parentOf(File dir) {
        return dir == null ? null : dir.getParentFile();
    }

    private static boolean isUnder(String path, File dir) {
        // The separator keeps /data/app_x from matching /data/app, and the directory itself does
        // not count as under it.
        return dir != null && path.startsWith(dir.getAbsolutePath() + File.separator);
    }
}
