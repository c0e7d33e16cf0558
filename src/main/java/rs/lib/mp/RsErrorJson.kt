/*
 * Converts RsError to and from a JSON object through JsonHelper. The shared instance is reachable
 * from Java as RsErrorJson.instance.
 */
package rs.lib.mp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/** RsError to JSON and back: {"id", "message", "details"}. */
class RsErrorJson {
    /**
     * A missing id becomes "error", while message and details may come back null.
     */
    fun read(json: JsonObject): RsError =
        RsError(JsonHelper.getString(json, "id") ?: "error", JsonHelper.getString(json, "message"), JsonHelper.getString(json, "details"))

    /**
     * Writes only id, message and details, so a cause is lost after a write and a read.
     */
    fun write(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", error.id)
        JsonHelper.putString(map, "message", error.message)
        JsonHelper.putString(map, "details", error.details)
    }

    companion object {
        @JvmField
        val instance = RsErrorJson()
    }
}
