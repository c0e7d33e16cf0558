/*
 * Holds one float reading on top of the shared error and source, with NaN as the "no value" marker
 * that isProvided, isUnset and interpolation test instead of the error field. setFloatValue is the
 * single writer and always clears error, so code that also needs an error must set it after the
 * value, as reset, load and copyFromFloat do.
 */
package app.yo.data;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public class FloatDataEntity extends YoDataEntity {
	private float floatValue = Float.NaN;

	@Override
	public void reset() {
		setFloatValue(Float.NaN);
		super.reset();
	}

	@Override
	public void fill(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		super.fill(map);
		// There is no isProvided check here, so a NaN value is passed to putDouble too.
		JsonHelper.putDouble(map, "value", this.floatValue);
	}

	@Override
	public boolean isProvided() {
		return !Float.isNaN(this.floatValue);
	}

	@Override
	public void load(JsonObject o) {
		super.load(o);
		if (o == null) {
			setFloatValue(Float.NaN);
			// Set again because setFloatValue cleared what super.load wrote.
			this.error = "notProvided";
			return;
		}
		String text = JsonHelper.getString(o, "value");
		if (text == null) {
			setFloatValue(Float.NaN);
			return;
		}
		try {
			setFloatValue(Float.parseFloat(text));
		} catch (NumberFormatException e) {
			setFloatValue(Float.NaN);
		}
	}

	public final float getFloatValue() {
		return this.floatValue;
	}

	public final void interpolateFrom(FloatDataEntity n2, float f) {
		Intrinsics.checkNotNullParameter(n2, "n2");
		float current = this.floatValue;
		float target = n2.floatValue;
		// Linear blend that leaves the value unchanged if either side is NaN; e.g. current 10,
		// target 20 and f 0.25 give 10 + 10 * 0.25 = 12.5.
		if (!Float.isNaN(current) && !Float.isNaN(target)) {
			setFloatValue(((target - current) * f) + current);
			this.error = null;
		}
	}

	public final void interpolate(FloatDataEntity n2, float f) {
		interpolateFrom(n2, f);
	}

	public final void interpolateValue(FloatDataEntity n2, float f) {
		interpolateFrom(n2, f);
	}

	public final void assign(FloatDataEntity p) {
		copyFromFloat(p);
	}

	public final void clearValue() {
		reset();
	}

	public final boolean isUnset() {
		return Float.isNaN(this.floatValue);
	}

	public final void copyFromFloat(FloatDataEntity p) {
		Intrinsics.checkNotNullParameter(p, "p");
		setFloatValue(p.floatValue);
		// Copied after setFloatValue so its clearing of error does not wipe out the source's
		// error.
		this.error = p.error;
		this.source = p.source;
	}

	public final void setFloatValue(float f) {
		this.floatValue = f;
		this.error = null;
	}

	@Override
	public String toString() {
		String text;
		if (this.error == null) {
			text = String.valueOf(this.floatValue);
		} else {
			text = new StringBuilder().append(this.floatValue).append(", error  ").append(this.error).toString();
		}
		Intrinsics.checkNotNullExpressionValue(text, "text.toString()");
		return text;
	}
}
