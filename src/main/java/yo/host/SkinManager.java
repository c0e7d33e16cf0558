/*
 * Chooses the skin from the night-mode bits of the app's current configuration each time it is
 * asked.
 */
package yo.host;

import android.content.res.Configuration;

/** The app's skin: light, unless the device is in night mode. */
public class SkinManager {
    public static class Skin {
        private final boolean light;

        Skin(boolean light) {
            this.light = light;
        }

        public boolean isLight() {
            return light;
        }
    }

    public Skin getSkin() {
        // Masking keeps only the night bits, so "no" and "undefined" both give a light skin and
        // only "yes" gives a dark one.
        int night = App.get().getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new Skin(night != Configuration.UI_MODE_NIGHT_YES);
    }
}
