/*
 * doRun fills result on the worker thread. doFinish copies it into json and passes it to onParsed
 * only when the task succeeded.
 */
package rs.lib.mp.json

import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.disk.CacheDirectory
import rs.lib.mp.disk.WorkerTask
import rs.lib.mp.task.TaskEvent

/**
 * Reads a JSON object from a file on the worker thread. A path "cache://a/b" lies in the app's
 * cache directory. An optional file that is missing ends the load with no json and no error;
 * onParsed gets the object on the task's thread before the finish.
 */
open class JsonDiskLoad(val path: String) : WorkerTask<JsonObject>() {
    var optional = false
    var json: JsonObject? = null
        private set

    init {
        name = "JsonDiskLoad, path=$path"
    }

    protected open fun onParsed(json: JsonObject) {
    }

    override fun doRun() {
        val file = if (path.startsWith(CACHE)) File(CacheDirectory.instance.cacheDirPath, path.substring(CACHE.length)) else File(path)
        if (!file.exists()) {
            // result stays null here, so doFinish skips and json stays null.
            if (optional) return
            throw FileNotFoundException(file.path)
        }
        // A top level that is not an object throws, which ends the task with an error.
        result = JsonHelper.parseJson(file.readText()).jsonObject
    }

    override fun doFinish(e: TaskEvent) {
        val parsed = result
        if (isSuccess && parsed != null) {
            json = parsed
            onParsed(parsed)
        }
    }

    companion object {
        const val CACHE = "cache://"
    }
}
