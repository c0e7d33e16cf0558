/*
 * Stores the trial start time as a formatted GMT string in the nested license object and parses it
 * back on read. getLicenseJson(true) invalidates, and the setter invalidates again after the put.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.time.TimeUtils;

import yo.lib.model.repository.Options;

public class LicenseOptions {

    private static JSONObject getLicenseJson(boolean write) {
        JSONObject json = JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "license", write);
        if (write) {
            Options.getWrite().invalidate();
        }
        return json;
    }

    public static long getTrialStartGmt() {
        String timestamp = JsonUtil.getStringOr(getLicenseJson(false), "trialStartGmt", null);
        return TimeUtils.parseGmt(timestamp);
    }

    public static void setTrialStartGmt(long v) {
        JsonUtil.putString(getLicenseJson(true), "trialStartGmt", TimeUtils.formatGmt(v));
        Options.getWrite().invalidate();
    }
}
