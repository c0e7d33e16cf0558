/*
 * Both directions dispatch onStart at once and onFinish from the animation's end action. show
 * fades in only the given section, starting it from alpha 0. hide fades the whole view and then
 * restores its alpha.
 */
package app.ui.animation.search;

import android.view.View;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** Fades the search panel in (show) or out (hide) over 200 ms; onStart and onFinish frame it. */
public class SearchViewAnimator {
    public final Signal<Event> onStart = new Signal<>();
    public final Signal<Event> onFinish = new Signal<>();
    private final View view;
    private boolean disposed;

    public SearchViewAnimator(View view) {
        this.view = view;
    }

    /** Shows the panel; the section is the part that fades in. */
    public void show(View section) {
        onStart.dispatch(new Event("start"));
        section.setAlpha(0);
        section.animate().alpha(1).setDuration(200).withEndAction(this::finish);
    }

    public void hide() {
        onStart.dispatch(new Event("start"));
        view.animate().alpha(0).setDuration(200).withEndAction(() -> {
            // Restored to 1 so the next show starts from an opaque panel, with only its section
            // fading.
            view.setAlpha(1);
            finish();
        });
    }

    private void finish() {
        // dispose does not cancel running animations, so this check keeps an end action that fires
        // afterwards from reaching listeners.
        if (!disposed) onFinish.dispatch(new Event("finish"));
    }

    public void dispose() {
        disposed = true;
        onStart.removeAll();
        onFinish.removeAll();
    }
}
