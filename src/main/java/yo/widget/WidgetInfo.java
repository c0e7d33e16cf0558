package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtil;

/** One home-screen widget: its Android id, kind and the location it shows ("#home" or an id). */
public class WidgetInfo {
    public int id;
    public int kind;
    public String locationId;

    public WidgetInfo(int id, int kind, String locationId) {
        this.id = id;
        this.kind = kind;
        this.locationId = locationId;
    }

    static WidgetInfo fromJson(JSONObject json) {
        return new WidgetInfo(JsonUtil.getIntOr(json, "id", -1), JsonUtil.getIntOr(json, "kind", 0), JsonUtil.getString(json, "locationId"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("kind", kind);
        json.put("locationId", locationId);
        return json;
    }
}
