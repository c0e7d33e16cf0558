/*
 * Fetches server details for one location as a task queue and stores them in the shared location
 * collection. doInit queues a JSON download built from the request. When it succeeds, the "l" node
 * is kept, and a city it names is downloaded too if it is not stored locally or if its digest
 * differs. onDownloadFinish merges the kept node into an existing or new LocationInfo, may hand
 * the landscape id to the city, flags landscape changes, applies the collections and queues a save
 * task. The constructor asserts the network thread, so the task must be created there.
 */
package yo.lib.model.location

import android.location.Location
import android.net.Uri
import app.weather.ids.LocationIds
import app.weather.shared.model.main.YoModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.network.NetworkManager
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.util.CacheBuster
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.server.LandscapeServer

class LocationInfoDownloadTask(
    val request: ServerLocationInfoRequest,
    private val locationManager: LocationManager
) : TaskQueue() {
    /**
     * Kept only so the failure message in onDownloadFinish can report whether the primary download
     * succeeded.
     */
    private var primaryTask: JsonDownloadTask? = null
    /**
     * Stays null until onDownloadFinish has merged the primary node; it is the stored collection
     * entry, not a copy.
     */
    var info: LocationInfo? = null
        private set
    /**
     * Set in onPrimaryTaskSuccess before any city download starts, so onDownloadFinish can still
     * read it when the city callback calls it later.
     */
    private var primaryLocationNode: JsonObject? = null

    @JvmField
    var androidLocation: Location? = null
    /**
     * Held so the city-node error message can include the city URL.
     */
    private var cityTask: JsonDownloadTask? = null
    /**
     * Diagnostic only: it tells the onDownloadFinish exception whether the primary callback ran at
     * all.
     */
    private var onPrimaryTaskFinishCalled = false
    /**
     * Copied into forceReload of both the primary and the city download.
     */
    @JvmField
    var manual = false

    init {
        NetworkManager.geti().assertThread()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }

    /**
     * Compares the landscape items now on the server info with the items captured before
     * readServerNode replaced them. If either array is null it returns at once, so a location
     * stored for the first time flags nothing. Items are matched through list.indexOf, which
     * relies on LandscapeItem equality. An unmatched item marks its landscape as new and, for the
     * home location, as not yet notified. A matched old item with a lower version, for example 3
     * against 5, marks its landscape for redownload.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, items: Array<ServerLocationInfo.LandscapeItem>?) {
        val landscapeItems = info.serverInfo.landscapeItems ?: return
        if (items == null) {
            return
        }
        val collection = LandscapeInfoCollection.geti()
        val list = items.toList()
        for (item in landscapeItems) {
            // Landscape entries are keyed by the resolved photo landscape URL, and one is created
            // and stored if absent, so the flags below always have a target.
            val id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            var landscapeInfo = collection.get(id)
            if (landscapeInfo == null) {
                landscapeInfo = LandscapeInfo(id)
                collection.put(landscapeInfo)
            }
            var changed = false
            val oldItemIndex = list.indexOf(item)
            if (oldItemIndex != -1) {
                val oldItem = items[oldItemIndex]
                if (oldItem.version < item.version) {
                    changed = true
                }
            } else {
                landscapeInfo.isNew = true
                if (locationManager.resolveHomeId() == info.id) {
                    landscapeInfo.isNotified = false
                }
            }
            if (changed) {
                landscapeInfo.isRedownloadPending = true
            }
            // Each landscape is applied on its own, then the whole collection once after the loop.
            landscapeInfo.apply()
        }

        LandscapeInfoCollection.geti().apply()
    }

    /**
     * Builds a city request that carries over the background, force-update and client item values
     * of this request, so the city URL gets the same query flags. A missing client item is
     * reported, but the download still goes ahead. Unlike the primary task, this one is started
     * here and reports back through onFinishSignal.
     */
    private fun loadCityInfo(cityId: String) {
        val request = ServerLocationInfoRequest(cityId)
        request.isBackground = this.request.isBackground
        request.isForceUpdate = this.request.isForceUpdate

        if (this.request.clientItem == null) {
            ErrorReporter.logException(IllegalStateException("myRequest.clientItem missing"))
        }

        request.clientItem = this.request.clientItem
        request.isBackground = this.request.isBackground
        val url = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.forceReload = manual
        task.userCanRetryAfterError = this.userCanRetryAfterError
        task.onFinishSignal.add(onCityTaskFinish)
        add(task)
        task.start()
        cityTask = task
    }

    /**
     * An existing city entry is re-read from the node and every field is marked changed through
     * requestDelta. Otherwise a new entry is created and put into the collection. Either way, the
     * city is passed on as cityInfo.
     */
    private fun onCityTaskSuccess(json: JsonObject?) {
        val locationNode = JsonHelper.getJsonObject(json, "l")
        if (json == null) {
            throw IllegalStateException(
                """
     locationNode is null, myCityTask.url=${cityTask?.url}, json...
     $json
     """.trimIndent()
            )
        }
        val id = LocationIds.normalizeNullableId(JsonHelper.getString(locationNode, "id"))
        var info = LocationInfoCollection.geti().getOrNull(id)
        if (info != null) {
            info.serverInfo.readServerNode(locationNode)
            info.requestDelta().all = true
        } else {
            val serverInfo = ServerLocationInfo(locationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.geti().put(info)
        }
        onDownloadFinish(info)
    }

    /**
     * A cancelled city download cancels this whole task unless it is already cancelled. A failed
     * one returns before onCityTaskSuccess, so info is never set.
     */
    private val onCityTaskFinish: EventListener<Event> = EventListener {
        val task = (it as TaskEvent).task as JsonDownloadTask
        if (task.isCancelled) {
            if (!this.isCancelled) {
                cancel()
            }
            return@EventListener
        }
        if (!task.isSuccess) {
            return@EventListener
        }

        val json = task.json?.jsonObject
        onCityTaskSuccess(json)
    }

    /**
     * The primary download is only queued here. Its result arrives through onFinishCallback rather
     * than a signal.
     */
    override fun doInit() {
        val url = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.forceReload = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = this.onPrimaryTaskFinish
        add(task)
        primaryTask = task
    }

    /**
     * The flag is set before any check, so later diagnostics can show the callback ran even when
     * the download failed.
     */
    private val onPrimaryTaskFinish = Task.OnFinishCallback {
        val task = it.task as JsonDownloadTask
        onPrimaryTaskFinishCalled = true
        if (!task.isSuccess) {
            return@OnFinishCallback
        }
        // A null json on success is only reported here. The object check below then ends the task
        // with errorFinish.
        if (task.json == null) {
            ErrorReporter.setBoolean("task.isCancelled()", task.isCancelled)
            ErrorReporter.setString("task.getUri()", task.url)
            ErrorReporter.logException(IllegalStateException("task.getJson() is null, though task is success"))
        }
        val json = task.json
        if (json !is JsonObject) {
            ErrorReporter.setString("text", task.rawJson)
            ErrorReporter.setString("url", task.url)
            ErrorReporter.logException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", RsLocale.get("Error"), "Not a json object"))
            return@OnFinishCallback
        }
        val body = json.jsonObject
        onPrimaryTaskSuccess(body)
    }

    /**
     * Throws unless the node has an id, so onDownloadFinish can rely on primaryLocationNode being
     * set. A city missing from the collection defers finishing to the city callback. A differing
     * city digest starts a city download as well.
     */
    private fun onPrimaryTaskSuccess(json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }
        val locationNode = JsonHelper.getJsonObject(json, "l")
        val id = LocationIds.normalizeNullableId(JsonHelper.getString(locationNode, "id"))
        if (id == null) {
            throw IllegalStateException(
                """
    id is null
    locationNode...
    ${JsonHelper.toPrettyString(locationNode)}, json...
    $json
    """.trimIndent()
            )
        }
        this.primaryLocationNode = locationNode
        val cityId = JsonHelper.getString(locationNode, "city")
        val cityDigest = JsonHelper.getString(locationNode, "e_city_digest")

        if (cityId != null) {
            var cityInfo = LocationInfoCollection.geti().getOrNull(cityId)
            if (cityInfo == null) {
                loadCityInfo(cityId)
                return
            } else if (cityDigest != null) {
                val cityServerInfo = cityInfo.serverInfo
                if (cityServerInfo.digest != cityDigest) {
                    loadCityInfo(cityId)
                }
            } else {
                // A known city without a digest is reported, and the code finishes with no city
                // update.
                ErrorReporter.setString("request", request.toString())
                ErrorReporter.logException(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        }
        onDownloadFinish(null)
    }

    /**
     * The old landscape items are read before readServerNode overwrites them, because
     * checkLandscapeUpdates needs the earlier versions.
     */
    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        if (primaryLocationNode == null) {
            throw IllegalStateException(
                "myPrimaryLocationNode is null, request=$request, myOnPrimaryTaskFinishCalled="
                    + onPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()=" + (primaryTask?.isSuccess ?: "null")
            )
        }

        var primaryLocationId = LocationIds.normalizeNullableId(JsonHelper.getString(primaryLocationNode, "id"))
        if (primaryLocationId == null) {
            ErrorReporter.setString("request", request.toString())
            ErrorReporter.setString("node", JsonHelper.toPrettyString(primaryLocationNode))
            ErrorReporter.logException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            return
        }
        var primaryLocationInfo = LocationInfoCollection.geti().getOrNull(primaryLocationId)
        var primaryLandscapeItems: Array<ServerLocationInfo.LandscapeItem>? = null
        if (primaryLocationInfo != null) {
            val primaryServerInfo = primaryLocationInfo.serverInfo
            primaryLandscapeItems = primaryServerInfo.landscapeItems
            primaryServerInfo.readServerNode(primaryLocationNode)
            primaryLocationInfo.requestDelta().all = true
        } else {
            val serverInfo = ServerLocationInfo(primaryLocationNode)
            primaryLocationInfo = LocationInfo(serverInfo)
            LocationInfoCollection.geti().put(primaryLocationInfo)
        }
        this.info = primaryLocationInfo
        // The landscape id moves to the city only when the city has none. For example, primary
        // "L1" and city null become city "L1" and primary null.
        if (cityInfo != null) {
            if (primaryLocationInfo.getLandscapeId() != null) {
                if (cityInfo.getLandscapeId() == null) {
                    cityInfo.setLandscapeId(primaryLocationInfo.getLandscapeId())
                    primaryLocationInfo.setLandscapeId(null)
                }
            }
        }

        // Landscape flags are settled before the location and its collection are applied.
        checkLandscapeUpdates(primaryLocationInfo, primaryLandscapeItems)
        primaryLocationInfo.apply()
        LocationInfoCollection.geti().apply()

        val changedLocations = ArrayList<LocationInfo>()
        changedLocations.add(primaryLocationInfo)
        if (cityInfo != null) {
            changedLocations.add(cityInfo)
        }
        // Both changed locations are saved by a follow-up task added to this queue.
        add(LocationInfoSaveTask(changedLocations))
    }

    companion object {
        /**
         * An id takes priority over coordinates. For example, id "a b" becomes "&id=a%20b" through
         * Uri.encode. With neither, it only logs, and the URL carries no location. A force update
         * adds a no_cache value from CacheBuster, and the output and common parameters always come
         * last.
         */
        private fun createUrlRequest(request: ServerLocationInfoRequest): String {
            val b = YoModel.createUrlBuilder()
            // Full detail is requested only while the download version is below 2.
            if (YoModel.DOWNLOAD_LOCATION_INFO_VERSION < 2) {
                b.append("&detail=full")
            }

            val id = request.id
            if (id != null) {
                val e: String = Uri.encode(id)
                b.append("&id=")
                b.append(e)
            } else if (request.haveCoordinates()) {
                b.append("&lat=")
                b.append(LocationManager.formatEarthCoordinateOrNull(request.latitude))
                b.append("&lon=")
                b.append(LocationManager.formatEarthCoordinateOrNull(request.longitude))

            } else {
                AppLog.i("poor ServerLocationInfoRequest")
            }

            if (request.isBackground) {
                b.append("&background")
            }
            if (request.isForceUpdate) {
                val cacheBreaker = CacheBuster.value()
                b.append("&no_cache=")
                b.append(cacheBreaker)
            }

            if (request.isBackground) {
                b.append("&background")
            }

            if (request.clientItem != null) {
                b.append("&citem=" + request.clientItem)
            }

            val url = b
                .append("&output=json&format=2")
                .append(YoModel.appendUrlCommon())
                .toString()
            return url
        }
    }
}
