/*
 * Makes the view visible and sets its alpha to 0 before animating to 1 over 150 ms, so it never
 * appears at a leftover alpha.
 */
package app.view.anim.show;

import android.view.View;

/** Shows a view by raising its alpha from transparent to opaque. */
public class AlphaShowAnimator {
    private final View view;

    public AlphaShowAnimator(View view) {
        this.view = view;
    }

    public void start() {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(150);
    }
}
