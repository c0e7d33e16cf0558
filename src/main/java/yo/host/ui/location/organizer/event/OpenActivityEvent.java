/*
 * Event of type "openActivity" whose request code and extras are set once, in the constructor, for
 * whoever handles it.
 */
package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.mp.event.Event;

/** Asks the host screen to open the screen that the request code names, with these extras. */
public class OpenActivityEvent extends Event {
    public final int requestCode;
    public final Bundle extras;

    public OpenActivityEvent(int requestCode, Bundle extras) {
        super("openActivity");
        this.requestCode = requestCode;
        this.extras = extras;
    }
}
