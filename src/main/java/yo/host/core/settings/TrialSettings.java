/*
 * Stores the times in a "trial" object inside the options JSON.
 */
package yo.host.core.settings;

import org.json.JSONObject;

import app.json.JsonUtil;
import rs.lib.mp.time.TimeUtils;
import yo.lib.model.repository.Options;

/** When the free version last offered the purchase and showed its ads; 0 (unset) when never. */
public final class TrialSettings {
    private TrialSettings() {
    }

    private static JSONObject json(boolean write) {
        // The write flag selects the writable options and lets the "trial" object be created;
        // reads pass false.
        return JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "trial", write);
    }

    private static void mark(String key) {
        // Stamps TimeUtils.now() and then invalidates the writable options so the change is taken
        // up.
        JsonUtil.putLong(json(true), key, TimeUtils.now());
        Options.getWrite().invalidate();
    }

    public static void markPsiChecked() {
        mark("lastPsiCheckTime");
    }

    public static void markInterstitialShown() {
        mark("lastInterstitialTime");
    }

    public static long getLastInterstitialTime() {
        // Returns 0 when the time was never stored.
        return JsonUtil.getLong(json(false), "lastInterstitialTime", 0L);
    }

    public static long getLastPsiLoadTime() {
        return JsonUtil.getLong(json(false), "lastPsiLoadTime", 0L);
    }
}
