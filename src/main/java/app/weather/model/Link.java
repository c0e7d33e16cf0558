/*
 * Holds a link's url, text and short text as plain strings, and reads them from or writes them to
 * a JSON object with the same three keys. Only the url has a getter, so the other two leave the
 * object only through toJson and toString.
 */
package app.weather.model;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

public final class Link {
    private String text;
    private String url;
    private String shortText;

    public final String getUrl() {
        return this.url;
    }

    public final void readJson(JsonObject json) {
        if (json == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }

        this.url = JsonHelper.getString(json, "url");
        this.text = JsonHelper.getString(json, "text");
        this.shortText = JsonHelper.getString(json, "shortText");
    }

    public final JsonObject toJson() {
        // A LinkedHashMap keeps keys in insertion order, so the object always lists url, then
        // text, then shortText.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "url", this.url);
        JsonHelper.putString(map, "text", this.text);
        JsonHelper.putString(map, "shortText", this.shortText);
        return new JsonObject(map);
    }

    @Override
    public String toString() {
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
