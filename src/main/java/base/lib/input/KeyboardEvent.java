/*
 * Wraps the platform KeyEvent in an Event of type "keyboard". The wrapped KeyEvent is fixed at
 * construction.
 */
package base.lib.input;

import android.view.KeyEvent;

import rs.lib.mp.event.Event;

/** A key event of the activity, as the stage's listeners get it. */
public class KeyboardEvent extends Event {
    private final KeyEvent keyEvent;

    public KeyboardEvent(KeyEvent keyEvent) {
        super("keyboard");
        this.keyEvent = keyEvent;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }
}
