/*
 * Takes and checks persisted read-write grants; hasPermission scans every grant the app holds for
 * one equal to the checked URI or a prefix of it that ends at a path boundary.
 */
package rs.core.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

/** The app's persisted read and write permissions on storage access framework URIs. */
public final class UriPermissionUtil {
    private static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private UriPermissionUtil() {
    }

    public static void takePermission(Context context, Uri uri) {
        context.getContentResolver().takePersistableUriPermission(uri, FLAGS);
    }

    public static boolean hasPermission(Context context, Uri uri) {
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // A folder (tree) grant covers the documents under it.
            String granted = p.getUri().toString();
            String checked = uri.toString();
            // E.g. a grant ending in Docs covers the same string followed by /A or %2FA, but not
            // Docs2.
            boolean covered = checked.startsWith(granted) && (checked.length() == granted.length()
                    || checked.charAt(granted.length()) == '/' || checked.startsWith("%2F", granted.length()));
            // Read and write must both be on that grant; a read-only grant is skipped.
            if (covered && p.isReadPermission() && p.isWritePermission()) return true;
        }
        return false;
    }
}
