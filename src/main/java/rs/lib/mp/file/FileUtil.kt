package rs.lib.mp.file

import app.core.AppLog
import java.io.File
import java.io.IOException

object FileUtil {
    /** The file's text in UTF-8, null when it can't be read. */
    fun readText(file: File): String? = try {
        file.readText()
    } catch (e: IOException) {
        AppLog.logException(e)
        null
    }
}
