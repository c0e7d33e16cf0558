/*
 * Stores the sound volume in a nested sound object of the options JSON.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class SoundOptions {
	public static float defaultVolume = 0.5f;

	private static JSONObject getSoundJson(boolean write) {
		JSONObject result = JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "sound", write);
		if (write) {
			Options.getWrite().invalidate();
		}
		return result;
	}

	public static float getVolume() {
		JSONObject json = getSoundJson(false);
		// Data with enabled but no volume maps to 0.1 when enabled and to 0 otherwise. Once
		// setVolume writes volume, enabled is ignored; with no volume key and no enabled key, the
		// result is defaultVolume, 0.5.
		if (json != null && json.has("enabled") && !json.has("volume")) {
			if (JsonUtil.getBooleanOr(json, "enabled", false)) {
				return 0.1f;
			}
			return 0;
		}
		return JsonUtil.getFloatOr(json, "volume", defaultVolume);
	}

	public static void setVolume(float value) {
		JsonUtil.putDouble(getSoundJson(true), "volume", value);
		Options.getWrite().invalidate();
	}

}
