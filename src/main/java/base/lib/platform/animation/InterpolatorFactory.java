/*
 * create ignores the context and builds a new interpolator on every call, so callers never share
 * one.
 */
package base.lib.platform.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;

/** The interpolator of the app's tweens: slow at both ends. */
public final class InterpolatorFactory {
    private InterpolatorFactory() {
    }

    public static TimeInterpolator create(Context context) {
        return new AccelerateDecelerateInterpolator();
    }
}
