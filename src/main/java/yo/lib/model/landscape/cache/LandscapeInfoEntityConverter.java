/*
 * Converts cached landscape fields between strings and objects: orientation transforms go through
 * org.json, server info and timestamp maps through Gson. Empty input gives a fresh
 * OrientationInfo, a null server info or an empty map. Orientation and server-info parse errors
 * are logged instead of thrown.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLog;
import app.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.geom.Point;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;
import yo.lib.utils.GsonUtils;

public class LandscapeInfoEntityConverter {

	static public LandscapeViewInfo.OrientationInfo orientationInfoFromString(String infoString) {
		LandscapeViewInfo.OrientationInfo result = new LandscapeViewInfo.OrientationInfo();
		if (TextUtils.isEmpty(infoString)) return result;
		try {
			JSONObject root = new JSONObject(infoString);
			LandscapeTransform t = new LandscapeTransform();
			result.transform = t;
			JSONObject jpan = JsonUtil.getObject(root, "pan");
			result = new LandscapeViewInfo.OrientationInfo();
			// Reads pan as ints and scale as a float, the shape stringFromOrientationInfo writes.
			t.pan = new Point(JsonUtil.getInt(jpan, "x"), JsonUtil.getInt(jpan, "y"));
			t.scale = JsonUtil.getFloat(root, "scale");
			
			result.transform = t;
		}
		catch (JSONException e) {
			AppLog.logException(e);
		}
		return result;
	}

	static public ServerLandscapeInfo serverInfoFromString(String infoString) {
		// Null for empty input and for any parse failure, whose stack trace is only printed.
		if (TextUtils.isEmpty(infoString)) return null;
		ServerLandscapeInfo result = null;
		try {
			result = GsonUtils.fromJson(infoString, ServerLandscapeInfo.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	static public String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo orientationInfo) {
		LandscapeTransform t = orientationInfo.transform;
		JSONObject root = new JSONObject();
		// A null transform yields null; orientationInfo itself must be non-null.
		if (t == null) return null;
		JsonUtil.putDouble(root, "scale", t.scale);
		JSONObject jpan = JsonUtil.resetObject(root, "pan");
		// Pan is rounded to whole numbers: pan (12.6, -3.2) with scale 1.5 is stored as x 13, y
		// -3, scale 1.5.
		JsonUtil.putInt(jpan, "x", Math.round(t.pan.getX()));
		JsonUtil.putInt(jpan, "y", Math.round(t.pan.getY()));
		return root.toString();
	}

	static public String stringFromServerInfo(ServerLandscapeInfo serverInfo) {
		Gson gson = new Gson();
		return gson.toJson(serverInfo);
	}

	static public String stringFromTimestampMap(Map<String,Long> timestampMap) {
		Gson gson = new Gson();
		// The TypeToken gives Gson the generic map type, so values are written as longs.
		Type type = new TypeToken<HashMap<String,Long>>(){}.getType();
		return gson.toJson(timestampMap, type);
	}

	static public Map<String,Long> timestampMapToFromString(String timestampMapJson) {
		Map<String,Long> result = new HashMap<>();
		if (TextUtils.isEmpty(timestampMapJson)) return result;

		Map<String,Long> r = GsonUtils.fromJson(timestampMapJson, new TypeToken<HashMap<String,Long>>(){});
		// Never returns null, so callers can use the map directly.
		if (r == null) return result;
		return r;
	}
}
