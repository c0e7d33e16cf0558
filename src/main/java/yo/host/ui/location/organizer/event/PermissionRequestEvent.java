/*
 * Event of type "permissionRequest"; the constructor fixes the permission names and the callback,
 * so a handler reads both from one event and answers through that callback.
 */
package yo.host.ui.location.organizer.event;

import app.main.PermissionCallback;
import rs.lib.mp.event.Event;

/** Asks the host screen to request these permissions and hand the results to the callback. */
public class PermissionRequestEvent extends Event {
    public final String[] permissions;
    public final PermissionCallback callback;

    public PermissionRequestEvent(String[] permissions, PermissionCallback callback) {
        super("permissionRequest");
        this.permissions = permissions;
        this.callback = callback;
    }
}
