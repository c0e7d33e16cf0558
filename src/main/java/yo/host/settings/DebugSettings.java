/*
 * Reads and writes developer options kept in the "debug" object of the shared Options JSON, with
 * parallax options in the nested "debug/parallax" object. Getters look the object up with
 * create=false and fall back to a fixed default when a key is absent. Setters look it up with
 * create=true and write the value. They then flag the writable Options as changed both on the
 * calling thread and through a task posted to the migration task. Because nothing is cached here,
 * each call reads the current Options JSON.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import app.weather.shared.model.main.YoModel;
import rs.lib.mp.geom.Point;
import yo.host.core.AppConfig;
import yo.host.core.PlatformInfo;
import yo.lib.model.repository.Options;

import yo.host.App;

public class DebugSettings {
    /**
     * Parallax options live one level below the debug options, under the path "debug/parallax".
     * Each getter reads a single key; each setter writes one key and invalidates.
     */
    public static class ParallaxSettings {
        public static float getFocus() {
            JSONObject parallaxJson = getParallaxJson(false);
            // NaN is the default here, so a caller must test with Float.isNaN rather than ==. NaN
            // never equals itself.
            return JsonUtil.getFloatOr(parallaxJson, "focus", Float.NaN);
        }

        /**
         * With doCreate=true, the object is created if missing and an extra invalidate is queued
         * on the migration task. That invalidate runs after the migration task picks it up, later
         * than this method's return.
         */
        private static JSONObject getParallaxJson(boolean doCreate) {
            JSONObject parallaxJson = JsonUtil.getOrCreateObject(Options.geti(doCreate).getJson(), "debug/parallax", doCreate);
            if (doCreate) {
                App app = App.getInstance();
                app.migrationTask.post(() -> {
                    Options.getWrite().invalidate();
                    return null;
                });
            }
            return parallaxJson;
        }

        public static int getQuality() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getIntOr(parallaxJson, "quality", -1);
        }

        /**
         * Both coordinates become NaN when the "radius" object or its keys are missing. The
         * caller's Point is overwritten in place; nothing is returned.
         */
        public static void readRadius(Point radius) {
            JSONObject radiusJson = JsonUtil.getOrCreateObject(getParallaxJson(false), "radius", false);
            radius.setX(JsonUtil.getFloatOr(radiusJson, "x", Float.NaN));
            radius.setY(JsonUtil.getFloatOr(radiusJson, "y", Float.NaN));
        }

        public static float getSpeedRps() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getFloatOr(parallaxJson, "speedRps", Float.NaN);
        }

        public static boolean isEnabled() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getBooleanOr(parallaxJson, "enabled", false);
        }

        public static boolean isPanel() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getBooleanOr(parallaxJson, "panel", false);
        }

        public static boolean isRadiusLock() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getBooleanOr(parallaxJson, "radiusLock", false);
        }

        public static boolean isSpeedVisible() {
            JSONObject parallaxJson = getParallaxJson(false);
            return JsonUtil.getBooleanOr(parallaxJson, "speedVisible", false);
        }

        /**
         * Writes the value every time, even when it is unchanged, so Options is invalidated on
         * each call.
         */
        public static void setEnabled(boolean value) {
            JSONObject parallaxJson = getParallaxJson(true);
            JsonUtil.putBoolean(parallaxJson, "enabled", value);
            Options.getWrite().invalidate();
        }

        public static void setFocus(float value) {
            // The write is skipped only when the stored value equals the new one. A NaN argument
            // never compares equal, so setFocus(NaN) always writes. Example: with no stored focus,
            // getFocus() gives NaN, and setFocus(0.5f) writes 0.5.
            float oldValue = getFocus();
            if (oldValue != value) {
                JSONObject parallaxJson = getParallaxJson(true);
                JsonUtil.putDouble(parallaxJson, "focus", value);
                Options.getWrite().invalidate();
            }
        }

        public static void setPanel(boolean value) {
            JSONObject parallaxJson = getParallaxJson(true);
            JsonUtil.putBoolean(parallaxJson, "panel", value);
            Options.getWrite().invalidate();
        }

        public static void setQuality(int value) {
            JSONObject parallaxJson = getParallaxJson(true);
            JsonUtil.putInt(parallaxJson, "quality", value);
            Options.getWrite().invalidate();
        }

        /**
         * Creates both "debug/parallax" and its "radius" child if needed. It then stores the float
         * coordinates widened to double.
         */
        public static void saveRadius(Point radius) {
            JSONObject parallaxJson = getParallaxJson(true);
            JSONObject radiusJson = JsonUtil.getOrCreateObject(parallaxJson, "radius", true);
            JsonUtil.putDouble(radiusJson, "x", radius.getX());
            JsonUtil.putDouble(radiusJson, "y", radius.getY());
            Options.getWrite().invalidate();
        }

        public static void setRadiusLock(boolean value) {
            JSONObject parallaxJson = getParallaxJson(true);
            JsonUtil.putBoolean(parallaxJson, "radiusLock", value);
            Options.getWrite().invalidate();
        }

        public static void setSpeedRps(float value) {
            float oldValue = getSpeedRps();
            // Same guard as setFocus: the write and invalidate happen only when the stored speed
            // differs from the new value.
            if (oldValue != value) {
                JSONObject parallaxJson = getParallaxJson(true);
                JsonUtil.putDouble(parallaxJson, "speedRps", value);
                Options.getWrite().invalidate();
            }
        }

        public static void setSpeedVisible(boolean value) {
            JSONObject parallaxJson = getParallaxJson(true);
            JsonUtil.putBoolean(parallaxJson, "speedVisible", value);
            Options.getWrite().invalidate();
        }

    }

    public static boolean isDebugFlagC() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "c", false);
    }

    public static String getLocationMonitor() {
        JSONObject debugJson = getDebugJson(false);
        // When no monitor is stored, the default depends on the build's store. "huawei_fused" is
        // used when PlatformInfo.store is HUAWEI, and "google_fused" otherwise.
        return JsonUtil.getStringOr(debugJson, "android_location_monitor", PlatformInfo.store.equals(AppConfig.Store.HUAWEI) ? "huawei_fused" : "google_fused");
    }

    public static int getMinHoursToFillScreen() {
        JSONObject debugJson = getDebugJson(false);
        // Falls back to 15 when no value has been saved.
        return JsonUtil.getIntOr(debugJson, "minimal_hours_to_fill_screen", 15);
    }

    /**
     * Same create-and-queue-invalidate behaviour as getParallaxJson, applied to the top-level
     * "debug" object.
     */
    private static JSONObject getDebugJson(boolean create) {
        JSONObject debugJson = JsonUtil.getOrCreateObject(Options.geti(create).getJson(), "debug", create);
        if (create) {
            App app = App.getInstance();
            app.migrationTask.post(() -> {
                Options.getWrite().invalidate();
                return null;
            });
        }
        return debugJson;
    }

    public static String getServerUrl() {
        JSONObject debugJson = getDebugJson(false);
        // Returns null when no URL has been saved, so callers must handle a missing value.
        return JsonUtil.getStringOr(debugJson, "serverUrl", null);
    }

    public static boolean isOn() {
        JSONObject debugJson = getDebugJson(false);
        // When "on" has never been set, the result follows YoModel.BUILD_DEBUG rather than a fixed
        // false.
        return JsonUtil.getBooleanOr(debugJson, "on", YoModel.BUILD_DEBUG);
    }

    public static boolean isFpsCounter() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "fpsCounter", false);
    }

    public static boolean isLandscapesLockingDisabled() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "isLandscapesLockingDisabled", false);
    }

    public static boolean isNanoMonitor() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "nanoMonitor", false);
    }

    public static boolean isPanel() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "panel", false);
    }

    public static boolean isTomorrowVisible() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "tomorrowVisible", false);
    }

    public static boolean isVirtualReality() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "virtualReality", false);
    }

    public static boolean isVisibility() {
        JSONObject debugJson = getDebugJson(false);
        return JsonUtil.getBooleanOr(debugJson, "visibility", false);
    }

    public static void setLocationMonitor(String value) {
        JSONObject debugJson = getDebugJson(true);
        // The string is stored as given; no check is made that it names a known monitor.
        JsonUtil.putString(debugJson, "android_location_monitor", value);
        Options.getWrite().invalidate();
    }

    public static void setOn(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "on", value);
        Options.getWrite().invalidate();
    }

    public static void setLandscapesLockingDisabled(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "isLandscapesLockingDisabled", value);
        Options.getWrite().invalidate();
    }

    public static void setFpsCounter(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "fpsCounter", value);
        Options.getWrite().invalidate();
    }

    public static void setMinHoursToFillScreen(int value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putInt(debugJson, "minimal_hours_to_fill_screen", value);
        Options.getWrite().invalidate();
    }

    public static void setNanoMonitor(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "nanoMonitor", value);
        Options.getWrite().invalidate();
    }

    public static void setPanel(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "panel", value);
        Options.getWrite().invalidate();
    }

    public static void setServerUrl(String value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putString(debugJson, "serverUrl", value);
        Options.getWrite().invalidate();
    }

    public static void setTomorrowVisible(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "tomorrowVisible", value);
        Options.getWrite().invalidate();
    }

    public static void setVisibility(boolean value) {
        JSONObject debugJson = getDebugJson(true);
        JsonUtil.putBoolean(debugJson, "visibility", value);
        Options.getWrite().invalidate();
    }

    /**
     * Read-only: no setter for "interstitialDisabled" appears in this class.
     */
    public static boolean isInterstitialDisabled() {
        return JsonUtil.getBooleanOr(getDebugJson(false), "interstitialDisabled", false);
    }
}
