/*
 * Saves location infos as a TaskQueue of disk write tasks. doStart turns each info into a
 * pretty-printed JSON text write and only then starts the queue. Each task's own callback logs its
 * error.
 */
package yo.lib.model.location

import app.core.AppLog
import app.weather.ids.LocationIds
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.disk.DiskTaskFactory
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskQueue
import yo.host.App

/** Writes each given LocationInfo (its writeJson form) to files/location_info/ID.json; a failed write is logged, not fatal. */
class LocationInfoSaveTask(private val infos: List<LocationInfo>) : TaskQueue() {
    init {
        name = "LocationInfoSaveTask"
    }

    override fun doStart() {
        // The infos are serialized here, on their own thread; only the file writes go to the worker.
        val dir = App.get().context.filesDir.path + "/" + DIRECTORY_NAME
        for (info in infos) {
            val json = LinkedHashMap<String, JsonElement>()
            info.writeJson(json)
            // The file name is the id after LocationIds.stripPrefix, plus ".json", so infos with
            // the same stripped id write the same file.
            val path = dir + "/" + LocationIds.stripPrefix(info.id) + ".json"
            val task = DiskTaskFactory.instance.createTextWriteTask(path, JsonHelper.toPrettyString(JsonObject(json)))
            task.onFinishCallback = Task.Callback { e ->
                val error = e.task.error
                if (error != null) AppLog.error("LocationInfoSaveTask, $path not written: $error")
            }
            add(task, true)
        }
        // super.doStart comes last so that the queue starts with every write already added; an
        // empty list starts an empty queue.
        super.doStart()
    }

    private companion object {
        const val DIRECTORY_NAME = "location_info"
    }
}
