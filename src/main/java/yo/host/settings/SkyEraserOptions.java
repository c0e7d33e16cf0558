/*
 * Keeps sky-eraser item keys as boolean flags in a nested skyEraser object and converts them to
 * and from an Android Bundle. Items can be enabled here, but no method turns one off.
 */
package yo.host.settings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class SkyEraserOptions {

	private static JSONObject getSkyEraserJson(boolean write) {
		JSONObject json = JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "skyEraser", write);
		if (write) {
			Options.getWrite().invalidate();
		}
		return json;
	}

	public List<String> getEnabledSkyEraserKeys() {
		// Opens the object with write=true, so even this read invalidates the options.
		JSONObject json = getSkyEraserJson(true);

		List<String> list = new ArrayList<String>();
		Iterator<String> iterator = json.keys();

		while(iterator.hasNext()) {
			String key = iterator.next();
			if (JsonUtil.getBooleanOr(json, key, false)) {
				list.add(key);
			}
		}
		return list;
	}

	public Bundle getSkyEraserBundle() {
		List<String> keys = getEnabledSkyEraserKeys();
		Bundle bundle = new Bundle();
		for (String key : keys) {
			bundle.putBoolean(key, true);
		}
		return bundle;
	}

	/**
	 * Only keys whose Bundle value is true are enabled; false keys leave the stored flag as it
	 * was.
	 */
	public void applySkyEraserBundle(Bundle bundle) {
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			if (bundle.getBoolean(key, false)) {
				enableSkyEraserItem(key);
			}
		}
	}

	public void enableSkyEraserItem(String key) {
		JSONObject json = getSkyEraserJson(true);
		JsonUtil.putBoolean(json, key, true);
		Options.getWrite().invalidate();
	}
}
