/*
 * Reacts to each weather load that has finished without error or cancellation and feeds what the
 * server returned back into local state. A single listener, attached by subscribe(), sends
 * "current" results through GMT correction, location digest checks and global provider selection,
 * and "forecast" results through provider selection only. Every accepted load, whatever its
 * request id, then has its provider and station details written into the location's server info.
 * State is shared through singletons: WeatherManager, LocationInfoCollection, Host and the stored
 * options.
 */
package yo.host

import android.content.pm.PackageManager
import app.core.platform.device.IntentLauncher
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.RsSystem
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtils
import rs.lib.util.StringUtil
import yo.host.settings.GeneralOptions
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.ServerLocationInfoRequest
import yo.lib.model.location.StationInfo
import yo.lib.model.location.weather.WeatherUpdater
import yo.lib.model.repository.Options
import app.weather.cache.WeatherDownloadTask
import app.weather.cache.WeatherLoadTask
import app.weather.cache.WeatherManager
import kotlin.math.floor
import kotlinx.serialization.json.jsonObject
import kotlin.math.roundToInt

class WeatherResponseMonitor {
    /**
     * Expects every event to be a TaskEvent carrying a WeatherLoadTask; any other event fails on
     * the casts.
     */
    private val weatherTaskListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task as WeatherLoadTask
            val request = task.request
            // Loads that failed or were cancelled, and loads finished without a download task,
            // leave all state untouched.
            if (task.error != null || task.isCancelled) return
            val downloadTask = task.downloadTask ?: return
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastWeatherLoaded(downloadTask)
            }
            // Runs after the request-specific handlers, so a "current" load has had its digests
            // checked and home provider chosen before server info is updated.
            applyWeatherLocationInfo(downloadTask)
        }
    }

    /**
     * Nothing reaches the listener until this is called; each call adds the same listener again.
     */
    fun subscribe() {
        WeatherManager.getInstance().taskFinishedEvent.add(weatherTaskListener)
    }

    /**
     * A null or empty digest counts as nothing to compare, so no refresh is started.
     */
    private fun verifyLocationDigest(locationId: String, digest: String?) {
        if (digest == null || "" == digest) {
            return
        }
        // Uses get rather than getOrNull, so the caller must make sure the location is already in
        // the collection.
        val serverLocationInfo = LocationInfoCollection.geti().get(locationId).serverInfo
        val serverDigest = serverLocationInfo.digest
        if (StringUtil.equal(serverDigest, digest)) {
            return
        }
        AppLog.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverDigest)

        if (IntentLauncher.DEBUG) {
            Host.geti().statistics.recordEvent(locationId, "newDigestReceivedWithWeather")
        }

        // Forcing the update makes the location info download even though a copy exists; the task
        // is started and not awaited, so this method returns before the new info arrives.
        val request = ServerLocationInfoRequest(locationId)
        request.isForceUpdate = true
        request.clientItem = "newDigestReceivedWithWeather"
        val model = Host.geti().model
        val task = LocationInfoDownloadTask(request, model.locationManager)
        task.setName("Host.handleCurrentWeatherLoaded()")
        task.start()
    }

    /**
     * Compares the digest in the response with the stored one for the requested location and, for
     * districts, for their parent city as well.
     */
    private fun checkCityDigest(downloadTask: WeatherDownloadTask) {
        val json = checkNotNull(downloadTask.json?.jsonObject)
        val request = downloadTask.request
        val id = request.locationId
        val info = LocationInfoCollection.geti().getOrNull(id)
        // Without stored info there is no digest to compare, so the error is reported and the
        // digest change path is used to fetch the location instead.
        if (info == null) {
            ErrorReporter.setCustomKey("id", request.locationId)
            ErrorReporter.setCustomKey("resolvedId", id)
            ErrorReporter.logException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            Host.geti().notifyDigestChange(id, "checkDigestChange")
            return
        }
        val locationServerInfo = info.serverInfo
        val digest = JsonHelper.getString(JsonHelper.getJsonObject(json, "location/digest"), "value")
        verifyLocationDigest(id, digest)

        // Only districts carry a parent city whose digest also has to match.
        if (!locationServerInfo.isDistrict) {
            return
        }
        val cityId = locationServerInfo.cityId ?: throw IllegalStateException("cityId missing")
        val cityDigest = JsonHelper.getString(JsonHelper.getJsonObject(json, "location/cityDigest"), "value")
        // When the response has no city digest, the app version is collected for the error report
        // and the city info is requested through notifyDigestChange instead.
        if (cityDigest != null) {
            verifyLocationDigest(cityId, cityDigest)
            return
        }
        var appVersion: String?
        try {
            appVersion =
                Host.geti().context.packageManager.getPackageInfo(Host.geti().context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.logException(e)
            appVersion = "?"
        }
        ErrorReporter.setCustomKey("cityId", cityId)
        ErrorReporter.setCustomKey("resolvedId", id)
        ErrorReporter.setCustomKey("version", appVersion)
        ErrorReporter.logException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
        Host.geti().notifyDigestChange(cityId, "checkDigestChange")
    }

    private fun handleCurrentWeatherLoaded(downloadTask: WeatherDownloadTask) {
        updateLocalGmtCorrection(downloadTask)
        // Digest checks run after the time correction, which needs only the response's serverTime.
        checkCityDigest(downloadTask)

        // Take the global "current" provider from the first home location
        selectGlobalProviderFromFirstHome("current", downloadTask)
    }

    private fun handleForecastWeatherLoaded(downloadTask: WeatherDownloadTask) {
        selectGlobalProviderFromFirstHome("forecast", downloadTask)
    }

    /**
     * Copies the server's provider for requestId into the home providers, but only when this
     * response is for the home location and that home is the first one recorded there.
     */
    private fun selectGlobalProviderFromFirstHome(requestId: String, downloadTask: WeatherDownloadTask) {
        AppLog.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + requestId)

        val model = Host.geti().model
        val locationManager = model.locationManager
        val homeDefined = locationManager.fixedHomeId != null
        AppLog.log("homeDefined=$homeDefined")
        // Without a fixed home there is nothing to take a provider from yet.
        if (!homeDefined) {
            AppLog.log("Skipped because home is not defined yet")
            return
        }
        val homeId = locationManager.resolveHomeId()
        // This one home id is reported as an error and skipped.
        if ("2640729" == homeId) {
            ErrorReporter.logException(IllegalStateException("Oxford unexpected"))
            return
        }
        val requestLocationId = downloadTask.request.locationId
        AppLog.log("homeId=$homeId, requestLocationId=$requestLocationId")
        // Responses for any location other than home are ignored.
        if (!StringUtil.equal(requestLocationId, homeId)) return

        val weatherManager = WeatherManager.getInstance()
        var homeProviders = weatherManager.homeProviders
        // Home providers are created on demand; if creation gives null, the method stops.
        if (homeProviders == null) {
            homeProviders = weatherManager.createHomeProviders(homeId)
        }
        if (homeProviders == null) return

        val firstHomeId = homeProviders.firstHomeId
        // If home has moved away from the first home, the provider stays as it was.
        if (!StringUtil.equal(homeId, firstHomeId)) {
            AppLog.log("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        val locationInfo = LocationInfoCollection.geti().get(homeId)
        val info = locationInfo.serverInfo
        var serverProviderId: String? = info.getProviderId(requestId)

        val defaultProviderId = weatherManager.getDefaultProviderIdFor(requestId)
        AppLog.log("defaultProviderId=$defaultProviderId")

        // Storing null instead of the default id keeps the global provider unset when the server
        // just picked the default.
        if (StringUtil.equal(defaultProviderId, serverProviderId)) {
            AppLog.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        AppLog.log("firstHomeProvider of request=" + requestId + " set to " + serverProviderId)
        homeProviders.setProviderId(requestId, serverProviderId)
        // Listeners are told only if setProviderId left the manager dirty.
        weatherManager.notifyChangedIfDirty()
    }

    /**
     * Takes the gap between the server clock and the device clock, rounded to 30 minutes, as the
     * global GMT correction and saves it to options.
     */
    private fun updateLocalGmtCorrection(downloadTask: WeatherDownloadTask) {
        if (!downloadTask.isSuccess()) return
        val json: kotlinx.serialization.json.JsonObject = checkNotNull(downloadTask.json?.jsonObject)
        // Runs before TimeUtils parses and formats the time.
        RsSystem.getInstance().ensureReady()
        var localGmt = System.currentTimeMillis()
        var serverTime = JsonHelper.getString(json, "serverTime")
        var serverGmt = TimeUtils.parseTime(
            serverTime
        )
        // A missing or unparseable serverTime parses to NaN; the raw JSON goes into the report and
        // the correction stays as it was.
        val serverTimeMissing = TimeUtils.isNaN(serverGmt)
        if (serverTimeMissing) {
            ErrorReporter.setCustomKey("json", JsonHelper.toPrettyString(json))
            ErrorReporter.logException(IllegalStateException("serverTime is NaN"))
            return
        }
        AppLog.log("Host, updateLocalGmtCorrection(), serverGmt=" + TimeUtils.formatTime(serverGmt) + ", localGmt=" + TimeUtils.formatTime(localGmt))

        // Both times are floored to whole minutes before subtracting, so seconds never count
        // toward the difference.
        var serverGmtMin = floor(serverGmt / (1000.0 * 60)).toLong()
        var localGmtMin = floor(localGmt / (1000.0 * 60)).toLong()
        var correctionMinutes = (serverGmtMin - localGmtMin).toInt()
        // Rounds to the nearest 30 minutes, halves going up: 44 min gives 1.47, so 30; 45 gives
        // 1.5, so 60; 14 gives 0.47, so 0.
        var rounded = (correctionMinutes / 30f).roundToInt() * 30
        // An unchanged correction is neither logged nor saved again.
        if (TimeUtils.getGmtCorrection() == rounded) return
        AppLog.warning("Significant GMT difference between this computer and Skyvane server.\ndelta: " + rounded + " min, gmt correction: " + rounded + " min\nserverGmt=" + serverGmt + "\nlocalGmt=" + localGmt)
        TimeUtils.setGmtCorrection(rounded)
        GeneralOptions.setGmtCorrectionMinutes(rounded)
        // Writes the changed options to storage, so the correction is still there after a restart.
        Options.getWrite().apply()
    }

    /**
     * Stores the provider and station taken from the response in the location's server info,
     * unless the request already fixed them.
     */
    private fun applyWeatherLocationInfo(downloadTask: WeatherDownloadTask) {
        val request = downloadTask.request
        val json: kotlinx.serialization.json.JsonObject = checkNotNull(downloadTask.json?.jsonObject)
        val requestId = request.requestId
        val locationId = request.locationId
        var providerId = request.providerId

        val weatherJsonObject = JsonHelper.getJsonObject(json, "weather")
        var stationInfo: StationInfo? = null
        // Station details are read from "weather/station" only for "current" responses.
        if (requestId=="current") {
            val stationInfoJson = JsonHelper.getJsonObject(weatherJsonObject, "station")
            stationInfo = StationInfo.fromJson(stationInfoJson)
        }
        var info = LocationInfoCollection.geti().getOrNull(locationId)
        if (info == null) {
            AppLog.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId)
            return
        }
        var locationServerInfo = info.serverInfo

        if (requestId == "current") {
            // A request with an explicit provider must not overwrite the stored provider with that
            // choice.
            if (request.selectedProviderId == null) {
                locationServerInfo.setProviderId("current", providerId)
            }

            // Likewise, a request for a specific station keeps the stored station info.
            if (request.stationId == null) {
                locationServerInfo.stationInfo = stationInfo
            }
        } else if (requestId == "forecast") {
            // update forecast provider only if none was selected
            if (request.selectedProviderId == null) {
                locationServerInfo.setProviderId(requestId, providerId)
            }
        }
        // Info is applied only when it has been marked invalid; if nothing was marked, no change
        // goes out.
        if (locationServerInfo.isInvalid) {
            if (WeatherUpdater.TRACE) {
                AppLog.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId)
            }
            locationServerInfo.apply()
            // Marks the delta as a server-side change before info.apply() sends it on.
            info.requestDelta().setServer(true)
            info.apply()
        }
    }


}
