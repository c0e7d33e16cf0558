/*
 * Both methods start view property animations that cancel any running alpha animation on the same
 * view.
 */
package common.util.view.anim;

import android.view.View;

/** Short view animations. */
public final class AnimUtils {
    private AnimUtils() {
    }

    /** Fades the view out quickly, then hides it. */
    public static void hideFast(View view) {
        // Fades for 150 ms. INVISIBLE keeps the view's layout space.
        view.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            view.setVisibility(View.INVISIBLE);
            // Restoring alpha to 1 means a later plain setVisibility(VISIBLE) shows the view
            // opaque.
            view.setAlpha(1f);
        });
    }

    /** Shows the view and fades it in, from transparent when fromTransparent, else from its alpha now. */
    public static void fadeIn(View view, boolean fromTransparent) {
        // Made visible first so the 400 ms fade can be seen.
        view.setVisibility(View.VISIBLE);
        if (fromTransparent) view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(400);
    }
}
