/*
 * Stand-in for the landscape engine's manifest download (the engine is not rebuilt): the manifest's
 * name comes from the location infos' landscape items that the location server sent. Like the
 * engine's download, it finishes after start() returns, on the task's thread.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.server.LandscapeServer

class LandscapeManifestLoadTask(val landscapeId: String) : Task2() {
    override fun doStart() {
        threadController.post(Runnable { if (isRunning) load() })
    }

    private fun load() {
        val item = LocationInfoCollection.geti().map.values.asSequence()
            .flatMap { (it.serverInfo.landscapeItems ?: emptyArray()).asSequence() }
            .firstOrNull { LandscapeServer.resolvePhotoLandscapeUrl(it.shortId) == landscapeId }
        val name = item?.name
        if (name == null) {
            errorFinish(RsError("notFound", "No manifest for $landscapeId"))
            return
        }
        val collection = LandscapeInfoCollection.geti()
        val info = collection.get(landscapeId) ?: LandscapeInfo(landscapeId).also { collection.put(it) }
        info.manifest = LandscapeManifest(name)
        done()
    }
}
