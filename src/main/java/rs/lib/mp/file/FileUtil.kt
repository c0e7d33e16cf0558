/*
 * Reads a file's text, or a bundled asset parsed strictly as JSON. use closes the asset stream,
 * and a top level that is not an object throws.
 */
package rs.lib.mp.file

import app.core.AppLog
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object FileUtil {
    /** The file's text in UTF-8, null when it can't be read. */
    fun readText(file: File): String? = try {
        file.readText()
    } catch (e: IOException) {
        // Only IOException is caught and logged; other exceptions still reach the caller.
        AppLog.logException(e)
        null
    }

    /** The JSON object of an asset of the app (its path under assets/). */
    @JvmStatic
    @Throws(IOException::class)
    fun readJson(path: String): JsonObject =
        yo.host.App.get().context.assets.open(path).bufferedReader().use { Json.parseToJsonElement(it.readText()).jsonObject }
}
