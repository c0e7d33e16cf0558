package app.weather.cache2

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The child object under the key, null when it is missing or no object. */
fun JsonObject.getObjectOrNull(key: String): JsonObject? = this[key] as? JsonObject

/** The primitive under the key, null when it is missing or no primitive. */
fun JsonObject.getPrimitiveOrNull(key: String): JsonPrimitive? = this[key] as? JsonPrimitive
