/*
 * Animates alpha to 0 over DURATION_MS and dispatches finish from the animation's end action. The
 * view's visibility is left untouched and its alpha stays at 0 afterwards.
 */
package app.ui.anim.fade;

import android.view.View;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** Fades a view out, then fires onFinish. */
public class FadeOut {
    private static final long DURATION_MS = 300;
    public final Signal<Event> onFinish = new Signal<>();
    private final View view;

    public FadeOut(View view) {
        this.view = view;
    }

    public void start() {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> onFinish.dispatch(new Event("finish")));
    }
}
