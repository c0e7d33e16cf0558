/*
 * Base for data entities: carries an error string and a source string, where the error
 * "notProvided" marks an entity with no data and a null error marks a good one. Subclasses extend
 * fill and load with their own value, and toJson calls fill to build the JSON form.
 */
package app.yo.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public class YoDataEntity {
	public String source;
	public String error;

	public void reset() {
		this.error = "notProvided";
		this.source = null;
	}

	public void fill(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		// Only a real error is written, together with its source; a null error or "notProvided"
		// adds nothing here.
		if (!(this.error == null || Intrinsics.areEqual(this.error, "notProvided"))) {
			JsonHelper.putString(map, "error", this.error);
			JsonHelper.putString(map, "source", this.source);
		}
	}

	public boolean isProvided() {
		return !Intrinsics.areEqual(this.error, "notProvided");
	}

	public final boolean hasValue() {
		return isProvided();
	}

	public void load(JsonObject o) {
		if (o == null) {
			this.error = "notProvided";
			this.source = null;
			return;
		}
		this.error = JsonHelper.getString(o, "error");
		this.source = JsonHelper.getString(o, "source");
	}

	public final void copyFrom(YoDataEntity p) {
		Intrinsics.checkNotNullParameter(p, "p");
		this.error = p.error;
		this.source = p.source;
	}

	/**
	 * Converts populated entity to json object.
	 * Returns null if entity has no data
	 */
	public final JsonObject toJson() {
		LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
		fill(linkedHashMap);
		// Empty when no subclass wrote a key and there is no real error, as with a freshly reset
		// IntDataEntity.
		if (linkedHashMap.isEmpty()) {
			return null;
		}

		return new JsonObject(linkedHashMap);
	}

	@Override
	public String toString() {
		return "YoDataEntity";
	}
}
