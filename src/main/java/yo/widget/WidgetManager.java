package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.json.JsonUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** The home-screen widgets the app has, kept in the options as {"widget": [...]}. */
public class WidgetManager {
    public final Signal<Event> onChange = new Signal<>();
    private final ArrayList<WidgetInfo> infos = new ArrayList<>();

    public ArrayList<WidgetInfo> getInfos() {
        return infos;
    }

    public ArrayList<WidgetInfo> getAll() {
        return infos;
    }

    public void add(WidgetInfo info) {
        infos.add(info);
        onChange.dispatch(new Event(Event.CHANGE));
    }

    public void readJson(JSONObject json) {
        infos.clear();
        JSONArray array = json == null ? null : JsonUtil.getArray(json, "widget");
        for (int i = 0; array != null && i < array.length(); i++) {
            infos.add(WidgetInfo.fromJson(JsonUtil.getObjectAt(array, i)));
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (WidgetInfo info : infos) array.put(info.toJson());
        json.put("widget", array);
    }
}
