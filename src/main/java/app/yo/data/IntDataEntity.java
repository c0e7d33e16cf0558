/*
 * Holds one int reading, with 0 as its default and as the fallback for a missing object, a missing
 * "value" or unparsable text; presence is tracked by the inherited error field, not by the number.
 */
package app.yo.data;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public final class IntDataEntity extends YoDataEntity {
	public int intValue;

	@Override
	public void reset() {
		this.intValue = 0;
		super.reset();
	}

	@Override
	public void fill(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		super.fill(map);
		// Gated on the error field, so a reset or unloaded entity contributes no keys at all and
		// toJson returns null for it.
		if (isProvided()) {
			JsonHelper.putInt(map, "value", this.intValue);
		}
	}

	@Override
	public void load(JsonObject o) {
		super.load(o);
		if (o == null) {
			this.intValue = 0;
			return;
		}
		String text = JsonHelper.getString(o, "value");
		if (text == null) {
			this.intValue = 0;
			return;
		}
		try {
			this.intValue = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			this.intValue = 0;
		}
	}

	public final int getIntValue() {
		return this.intValue;
	}

	public final void copyFromInt(IntDataEntity p) {
		Intrinsics.checkNotNullParameter(p, "p");
		this.intValue = p.getIntValue();
		this.error = p.error;
		this.source = p.source;
	}

	@Override
	public String toString() {
		String text;
		if (this.error == null) {
			// Without an error the int is printed as a float, e.g. 5 gives "5.0"; with one it
			// prints "5, error  x".
			text = String.valueOf((float)getIntValue());
		} else {
			text = new StringBuilder().append(getIntValue()).append(", error  ").append(this.error).toString();
		}
		Intrinsics.checkNotNullExpressionValue(text, "text.toString()");
		return text;
	}
}
