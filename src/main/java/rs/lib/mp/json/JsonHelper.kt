/*
 * Getters walk the path with getElement and then narrow the element, either by a type check or by
 * parsing its text, so a number stored as a string reads the same as a real number. All putters
 * funnel into putElement, where null means remove. Two Json configurations are kept: a lenient one
 * for parsing and a pretty one for printing.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads and writes of JSON values by key, or by a slash path such as "sky/precipitation".
 * Getters take any JSON map (a JsonObject or a map being built) and give null, NaN or the default
 * when the path leads nowhere. Putters write into a map being built; a null or NaN value removes
 * the key.
 */
object JsonHelper {
    /**
     * Used only by toPrettyString.
     */
    private val pretty = Json { prettyPrint = true }
    /** Reads the lenient form too: unquoted keys and strings. */
    private val lenient = Json { isLenient = true }

    /**
     * Gives the object itself, for callers that want an instance.
     */
    val instance: JsonHelper get() = this

    @JvmStatic
    fun getElement(json: Map<String, JsonElement>?, path: String): JsonElement? {
        // A null map gives null before any lookup.
        var node: Map<String, JsonElement> = json ?: return null
        val names = path.split('/')
        for (i in 0 until names.size - 1) {
            // Every segment but the last must name an object: for "sky/precipitation", json["sky"]
            // must be a JsonObject, or the result is null.
            node = node[names[i]] as? JsonObject ?: return null
        }
        // A path with no slash is a plain key lookup.
        return node[names.last()]
    }

    @JvmStatic
    fun getJsonObject(json: Map<String, JsonElement>?, path: String): JsonObject? = getElement(json, path) as? JsonObject

    @JvmStatic
    fun getObject(json: Map<String, JsonElement>?, path: String): JsonObject? = getJsonObject(json, path)

    @JvmStatic
    fun getArray(json: Map<String, JsonElement>?, path: String): JsonArray? = getElement(json, path) as? JsonArray

    @JvmStatic
    fun getJsonArray(json: Map<String, JsonElement>?, path: String): JsonArray? = getArray(json, path)

    /** The text of a primitive value (numbers and booleans as written); null for anything else. */
    @JvmStatic
    fun getString(json: Map<String, JsonElement>?, path: String): String? {
        val e = getElement(json, path)
        // JsonNull is itself a JsonPrimitive whose content is "null", so it is excluded and reads
        // as missing.
        return if (e is JsonPrimitive && e !is JsonNull) e.content else null
    }

    @JvmStatic
    fun getStringOr(json: Map<String, JsonElement>?, path: String, defaultValue: String): String =
        getString(json, path) ?: defaultValue

    /**
     * The text is parsed, so 3.5, "3.5" and " 3.5 " all give 3.5; text that does not parse gives
     * NaN.
     */
    @JvmStatic
    fun getFloat(json: Map<String, JsonElement>?, path: String): Float =
        getString(json, path)?.trim()?.toFloatOrNull() ?: Float.NaN

    @JvmStatic
    fun getDouble(json: Map<String, JsonElement>?, path: String): Double =
        getString(json, path)?.trim()?.toDoubleOrNull() ?: Double.NaN

    /**
     * There is no rounding: 3.0 or "3.0" fails toIntOrNull and gives the default.
     */
    @JvmStatic
    fun getInt(json: Map<String, JsonElement>?, path: String, defaultValue: Int): Int =
        getString(json, path)?.trim()?.toIntOrNull() ?: defaultValue

    @JvmStatic
    fun getLong(json: Map<String, JsonElement>?, path: String, defaultValue: Long): Long =
        getString(json, path)?.trim()?.toLongOrNull() ?: defaultValue

    /** true and false, as JSON booleans or as text; any other value gives the default. */
    @JvmStatic
    fun getBoolean(json: Map<String, JsonElement>?, path: String, defaultValue: Boolean): Boolean =
        getString(json, path)?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: defaultValue

    /**
     * A null value deletes the key instead of storing anything.
     */
    @JvmStatic
    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    @JvmStatic
    fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = putElement(map, key, value)

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) = putElement(map, key, value)

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) = putElement(map, key, value)

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) =
        putElement(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    /**
     * NaN is dropped because getDouble already reads a missing key as NaN, so the value survives a
     * round trip.
     */
    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) =
        putElement(map, key, if (value.isNaN()) null else JsonPrimitive(value))

    /**
     * Always writes, zero included.
     */
    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putElement(map, key, JsonPrimitive(value))

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = putElement(map, key, JsonPrimitive(value))

    /** Writes the flag only where it differs from the default that readers assume. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        putElement(map, key, if (value == defaultValue) null else JsonPrimitive(value))

    /**
     * Malformed text throws even in lenient mode; JsonDiskLoad's worker turns that into a task
     * error.
     */
    @JvmStatic
    fun parseJson(text: String): JsonElement = lenient.parseToJsonElement(text)

    /**
     * Null text gives null, and so does valid JSON whose top level is an array or a value;
     * malformed text still throws.
     */
    @JvmStatic
    fun parseJsonObject(text: String?): JsonObject? = text?.let { parseJson(it) as? JsonObject }

    /**
     * JsonElement.toString gives compact JSON with no whitespace.
     */
    @JvmStatic
    fun toCompactString(json: JsonElement?): String? = json?.toString()

    /**
     * Null gives null; anything else comes out indented by the pretty configuration.
     */
    @JvmStatic
    fun toPrettyString(json: JsonElement?): String? =
        json?.let { pretty.encodeToString(JsonElement.serializer(), it) }
}
