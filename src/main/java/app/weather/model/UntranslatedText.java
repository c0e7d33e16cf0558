/*
 * Adds a no-translate flag to a string entity; the flag is saved as "no_translate" and cleared by
 * reset.
 */
package app.weather.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.StringDataEntity;

import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.util.TextUtil;

public final class UntranslatedText extends StringDataEntity {
    private boolean noTranslate;

    @Override
    public void reset() {
        super.reset();
        this.noTranslate = false;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putBoolean(map, "no_translate", this.noTranslate, false);
    }

    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        // On load the key is read as a string and passed through parseBoolean; a null object gives
        // false.
        this.noTranslate = mpJson != null && TextUtil.companion.parseBoolean(JsonHelper.getString(mpJson, "no_translate"));
    }

    public final boolean isNoTranslate() {
        return this.noTranslate;
    }

    public final void copyFrom(UntranslatedText d) {
        super.copyFromString(d);
        this.noTranslate = d.noTranslate;
    }

    @Override
    public String toString() {
        // Appends the flag after a space, e.g. the base text followed by " true".
        StringBuilder b = new StringBuilder(super.toString());
        b.append(' ');
        b.append(this.noTranslate);
        return b.toString();
    }
}
