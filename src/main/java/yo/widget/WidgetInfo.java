/*
 * Holds one widget's stored record and converts it to and from the JSON that WidgetManager keeps
 * in the options.
 */
package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtil;

/** One home-screen widget: its Android id, kind and the location it shows ("#home" or an id). */
public class WidgetInfo {
    public int id;
    public int kind;
    public String locationId;
    /** The widget's look (theme, fontType, slotCount …), kept with it. */
    private JSONObject params = new JSONObject();
    private boolean buttonsVisible = true;

    public WidgetInfo(int id, int kind, String locationId) {
        this.id = id;
        this.kind = kind;
        this.locationId = locationId;
    }

    static WidgetInfo fromJson(JSONObject json) {
        // Missing fields fall back to id -1, kind 0, an empty params object and buttonsVisible
        // true. locationId is taken as JsonUtil.getString returns it.
        WidgetInfo info = new WidgetInfo(JsonUtil.getIntOr(json, "id", -1), JsonUtil.getIntOr(json, "kind", 0), JsonUtil.getString(json, "locationId"));
        JSONObject params = json.optJSONObject("params");
        if (params != null) info.params = params;
        info.buttonsVisible = json.optBoolean("buttonsVisible", true);
        return info;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("kind", kind);
        json.put("locationId", locationId);
        // params goes in as the same object, so reading the JSON back with fromJson keeps every
        // key.
        json.put("params", params);
        json.put("buttonsVisible", buttonsVisible);
        return json;
    }

    public JSONObject getParams() {
        // Returns the live object, so a change made through it is written whenever the widget list
        // is next written.
        return params;
    }

    public boolean isButtonsVisible() {
        return buttonsVisible;
    }
}
