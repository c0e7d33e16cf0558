/*
 * Holds a long reading together with the exact text it was loaded from; longValue is the parsed
 * number for code to use, while rawValue is what gets serialized back.
 */
package app.yo.data;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.convert.LongConverter;
import rs.lib.mp.json.JsonHelper;

public final class LongDataEntity extends YoDataEntity {
	public long longValue;
	private String rawValue;

	@Override
	public void reset() {
		super.reset();
		this.longValue = 0L;
		this.rawValue = null;
	}

	@Override
	public void fill(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		super.fill(map);
		// Writes the text as last loaded, so parse failures round-trip unchanged; reset clears it
		// and copyFromLong takes the source's.
		JsonHelper.putString(map, "value", this.rawValue);
	}

	@Override
	public void load(JsonObject o) {
		super.load(o);
		String text = JsonHelper.getString(o, "value");
		this.rawValue = text;
		// A missing "value" gives 0 and leaves rawValue null; parsing goes through LongConverter,
		// whose format method toString uses again.
		this.longValue = text != null ? LongConverter.parse(text) : 0L;
	}

	public final void copyFromLong(LongDataEntity p) {
		Intrinsics.checkNotNullParameter(p, "p");
		this.longValue = p.longValue;
		// rawValue must travel with longValue, since fill writes only the text.
		this.rawValue = p.rawValue;
		this.error = p.error;
		this.source = p.source;
	}

	@Override
	public String toString() {
		return Intrinsics.stringPlus(LongConverter.format(this.longValue), "");
	}
}
