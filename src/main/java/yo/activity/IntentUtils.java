/*
 * Holds the interstitial extra's key and the check for it.
 */
package yo.activity;

import android.content.Intent;

/** What an intent for the main screen asks. */
public final class IntentUtils {
    /** The extra that asks for an interstitial at this launch. */
    public static final String EXTRA_INTERSTITIAL = "interstitial";

    private IntentUtils() {
    }

    public static boolean isInterstitialIntent(Intent intent) {
        // A null intent, or one without the extra, counts as false.
        return intent != null && intent.getBooleanExtra(EXTRA_INTERSTITIAL, false);
    }
}
