/*
 * Holds the fine and coarse location permissions and returns a fresh copy on each call.
 */
package yo.host;

import android.Manifest;

/** The permissions that geo-location needs. */
public final class LocationPermissions {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private LocationPermissions() {
    }

    public static String[] get() {
        // Cloned so a caller that changes its array cannot alter what later callers get.
        return PERMISSIONS.clone();
    }

    public static String[] getPermissions() {
        return get();
    }
}
