/*
 * A process-wide flag: setLocked dispatches "lockChange" only when the value actually changes, and
 * TextLoadTask refuses to start requests while it is set.
 */
package rs.lib.mp.network;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** While locked, the program makes no network requests. */
public final class InternetLock {
    private static boolean locked;
    public static final Signal<Event> onLockChange = new Signal<>();

    private InternetLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        if (locked == value) return;
        locked = value;
        onLockChange.dispatch(new Event("lockChange"));
    }
}
