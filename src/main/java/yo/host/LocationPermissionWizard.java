/*
 * Wraps one permission request: start() passes the location permissions and the request code to
 * the requester and folds the per-permission results into one granted flag on onFinish.
 */
package yo.host;

import app.main.PermissionRequester;
import rs.lib.mp.event.Signal;

/** Asks for the location permission with a message; onFinish fires with whether it was granted. */
public class LocationPermissionWizard {
    public final Signal<Boolean> onFinish = new Signal<>();
    private PermissionRequester requester;
    private final int requestCode;
    private String message;

    public LocationPermissionWizard(PermissionRequester requester, int requestCode) {
        this.requester = requester;
        this.requestCode = requestCode;
    }

    public LocationPermissionWizard setMessage(String message) {
        this.message = message;
        return this;
    }

    public void start() {
        requester.request(requestCode, LocationPermissions.getPermissions(), granted -> {
            // The result is granted only when at least one result came back and every one is
            // PERMISSION_GRANTED. An empty array counts as denied, and fine granted with coarse
            // denied gives false.
            boolean ok = granted.length > 0;
            for (int g : granted) {
                ok &= g == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            onFinish.dispatch(ok);
        });
    }

    public void dispose() {
        requester = null;
    }
}
