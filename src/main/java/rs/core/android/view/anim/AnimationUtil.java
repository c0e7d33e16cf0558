package rs.core.android.view.anim;

import android.view.View;

/** Short view animations. */
public final class AnimationUtil {
    private AnimationUtil() {
    }

    /** Shows the view and fades it in, from transparent when fromTransparent, else from its alpha now. */
    public static void fadeIn(View view, boolean fromTransparent) {
        view.setVisibility(View.VISIBLE);
        if (fromTransparent) view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(400);
    }
}
