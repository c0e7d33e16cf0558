/*
 * Serializes a single text value under a key name chosen at construction instead of the fixed
 * "value" key, alongside the inherited error and source.
 */
package app.yo.data;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonHelper;

public final class KeyedStringDataEntity extends YoDataEntity {
	private final String key;
	private String textValue;

	public KeyedStringDataEntity(String textValue, String keyName) {
		Intrinsics.checkNotNullParameter(keyName, "keyName");
		this.textValue = textValue;
		this.key = keyName;
	}

	@Override
	public void fill(Map<String, JsonElement> map) {

		Intrinsics.checkNotNullParameter(map, "map");
		super.fill(map);
		String value = this.textValue;
		// A null text writes no key, so toJson returns null when there is also no real error.
		if (value != null) {
			if (!(value instanceof String)) {
				throw new IllegalArgumentException("NOT implemented: " + this.textValue);
			}
			JsonHelper.putString(map, this.key, value);
		}
	}
}
