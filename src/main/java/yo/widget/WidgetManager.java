/*
 * Keeps the app's widget records in memory. Every add, and every remove that finds its id, marks
 * the options for writing and dispatches CHANGE on onChange. readJson and writeJson move the list
 * to and from the options' JSON without dispatching anything.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.json.JsonUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.model.repository.Options;

/** The home-screen widgets the app has, kept in the options as {"widgets": {"widget": [...]}}. */
public class WidgetManager {
    public final Signal<Event> onChange = new Signal<>();
    private final ArrayList<WidgetInfo> infos = new ArrayList<>();
    /** Widgets show their texts in bold layouts. */
    public boolean boldFont;

    public ArrayList<WidgetInfo> getInfos() {
        // The live list; a caller that changes it directly skips save and the CHANGE event.
        return infos;
    }

    public ArrayList<WidgetInfo> getAll() {
        return infos;
    }

    /** Adds the widget, or replaces the one of the same id, and keeps the list in the options. */
    public void add(WidgetInfo info) {
        // For a new id, findWidgetInfo returns null, and removing null from a list that holds no
        // null does nothing. So this one call both replaces and adds.
        infos.remove(findWidgetInfo(info.id));
        infos.add(info);
        save();
    }

    public void remove(int id) {
        // save runs only when an entry was actually removed.
        if (infos.remove(findWidgetInfo(id))) save();
    }

    public WidgetInfo findWidgetInfo(int id) {
        for (WidgetInfo info : infos) {
            if (info.id == id) return info;
        }
        return null;
    }

    public WidgetInfo findWidget(int id) {
        return findWidgetInfo(id);
    }

    /** The options write the list before they are saved (OptionsMigrator.saveWidgets). */
    private void save() {
        Options.getWrite().invalidate();
        onChange.dispatch(new Event(Event.CHANGE));
    }

    public void readJson(JSONObject json) {
        infos.clear();
        // A null json or a missing "widget" array leaves the list empty after the clear.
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
