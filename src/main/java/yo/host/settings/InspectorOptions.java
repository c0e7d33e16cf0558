/*
 * Reads and writes inspector panel settings kept in a nested ui/inspector object of the options
 * JSON. When nothing is stored, visibility defaults to a choice based on the device.
 */
package yo.host.settings;

import lib.android.DeviceInfo;
import app.json.JsonUtil;

import org.json.JSONObject;

import core.android.platform.display.DisplayUtil;

import yo.lib.model.repository.Options;

public class InspectorOptions {

    /**
     * With write=true it already calls invalidate, so the setters' own invalidate call runs a
     * second time.
     */
    private static JSONObject getInspectorJson(boolean write) {
        JSONObject json = JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "ui/inspector", write);
        if (write) {
            Options.getWrite().invalidate();
        }
        return json;
    }

    private static boolean isNarrowScreen() {
        // Example: 271 scaled by 2.0 gives 542. On a 1280-wide screen, 542/1280 is about 0.42,
        // below 0.45, so true; on a 1080-wide screen it is about 0.50, so false.
        float inspectorWidth = (int) (271 * DisplayUtil.getScale(DeviceInfo.density));
        return inspectorWidth / DeviceInfo.getScreenWidth() < 0.45f;
    }

    public static boolean isInspectorVisible() {
        return JsonUtil.getBooleanOr(getInspectorJson(false), "visible", (DeviceInfo.isTablet && isNarrowScreen()) || DeviceInfo.isTv || DeviceInfo.isDesktop);
    }

    public static void markPageChanged() {
        JsonUtil.putBoolean(getInspectorJson(true), "pageChanged", true);
        Options.getWrite().invalidate();
    }

    public static void setInspectorVisible(boolean visible) {
        JsonUtil.putBoolean(getInspectorJson(true), "visible", visible);
        Options.getWrite().invalidate();
    }

    public static boolean isPageChanged() {
        return JsonUtil.getBooleanOr(getInspectorJson(false), "pageChanged", false);
    }
}
