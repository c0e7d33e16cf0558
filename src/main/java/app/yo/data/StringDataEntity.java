/*
 * Holds one nullable string reading where null means "not provided"; isProvided checks the value
 * rather than the inherited error field. setStringValue is the single writer and clears error, and
 * getValue, setValue and setFrom are aliases over it and copyFromString.
 */
package app.yo.data;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public class StringDataEntity extends YoDataEntity {
	private String stringValue;

	@Override
	public void reset() {
		// setStringValue clears error, so super.reset runs after it to restore "notProvided".
		setStringValue(null);
		super.reset();
	}

	@Override
	public void fill(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		super.fill(map);
		JsonHelper.putString(map, "value", this.stringValue);
	}

	@Override
	public boolean isProvided() {
		return this.stringValue != null;
	}

	@Override
	public void load(JsonObject o) {
		super.load(o);
		// A null object gives a null value, which keeps isProvided false even though
		// setStringValue clears the error super.load just set.
		setStringValue(o != null ? JsonHelper.getString(o, "value") : null);
	}

	public final String getValue() {
		return this.stringValue;
	}

	public final void setValue(String value) {
		setStringValue(value);
	}

	public final void setFrom(StringDataEntity p) {
		copyFromString(p);
	}

	public final String getStringValue() {
		return this.stringValue;
	}

	public final void copyFromString(StringDataEntity p) {
		Intrinsics.checkNotNullParameter(p, "p");
		setStringValue(p.stringValue);
		this.error = p.error;
		this.source = p.source;
	}

	public final void setStringValue(String value) {
		this.stringValue = value;
		this.error = null;
	}

	@Override
	public String toString() {
		return this.stringValue == null ? "null" : this.stringValue;
	}
}
