/*
 * Stores weather records for each location, request type and provider in an in-memory map, fills
 * them from finished downloads or from the disk cache, and writes changed records back to disk as
 * JSON files. A download result goes from handleDownloadTask to handleResponse or handleError.
 * Those update or create a record, mark it dirty, schedule validateCall and dispatch a ChangeEvent
 * on changeSignal. validateCall purges stale records and then calls save. save starts at most one
 * SaveTask at a time, and its finish listener starts one more if another save was requested
 * meanwhile.
 */
package app.weather.cache2

import app.weather.cache.WeatherDownloadTask
import app.weather.cache.WeatherManager
import app.weather.cache.WeatherRequest
import app.weather.ids.LocationIds
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.Mp
import rs.lib.mp.RsRunnable
import rs.lib.mp.disk.DiskFile
import rs.lib.mp.disk.DiskTaskFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.thread.ValidateCall
import rs.lib.mp.time.TimeUtils

class WeatherCache(val weatherCachePath: String) {
    val changeSignal = Signal<Event>()
    val taskStartSignal = Signal<Event>()
    /**
     * Keyed by buildKey. Being a LinkedHashMap, saves and purges walk the records in the order
     * they were first inserted.
     */
    private val records = LinkedHashMap<String, WeatherRecord>()
    /**
     * Zero makes the first purgeRecords call run a sweep. After that, sweeps run at most once per
     * 24 hours.
     */
    private var lastPurgeTime = 0L
    /**
     * The runnable triggered by schedule() purges stale records before saving, so removed records
     * are not collected for writing.
     */
    private val validateCall = ValidateCall(object : RsRunnable {
        override fun run() {
            purgeRecords();save()
        }
    }, "WeatherCache.validate", Mp.looper())
    // Save task
    private var runningSaveTask: Task2? = null
    /**
     * Set when save() is called while runningSaveTask is busy. The finish listener then runs one
     * more save instead of running two tasks at once.
     */
    private var saveRequested: Boolean = false

    // Collects the dirty records and clears their dirty flag
    private fun recordsToSave(): List<WeatherRecord> {
        val result: MutableList<WeatherRecord> = ArrayList(records.size)
        for (key in records.keys) {
            val record = records[key] as WeatherRecord
            if (record.dirty) {
                result.add(record)
                // The dirty flag is cleared as each record is taken. A record changed while the
                // write is running is flagged again and picked up by the follow-up save.
                record.dirty = false
            }
        }
        log("findRecordsToSave: total=" + records.size + ", updated=" + result.size)
        return result
    }

    /**
     * Runs when a SaveTask finishes. It either chains one new SaveTask with the records dirtied
     * since the last one started, or clears runningSaveTask so the next save() starts directly.
     */
    private val saveFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            AppLog.trace("WeatherCache.onSaveTaskFinish()")

            // Detaches from the finished task so that task no longer refers to this listener.
            runningSaveTask?.onFinishSignal?.remove(this)
            if (saveRequested) {
                saveRequested = false
                log("restarting save task ...")
                val task = SaveTask(recordsToSave())
                task.name = "myRunningSaveTask"
                task.onFinishSignal.add(this)
                task.start()
                runningSaveTask = task
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * A task queue holding one text write task per record passed in. Each writes the record's
     * compact JSON to weatherCachePath plus "/" plus recordFileName, e.g. key 123_forecast_p goes
     * to 123_forecast_p.json.
     */
    private inner class SaveTask(records: List<WeatherRecord>) : TaskQueue() {
        init {
            val count = records.size
            for (i in 0 until count) {
                val record = records[i]

                val file = DiskFile(weatherCachePath + "/" + recordFileName(record))
                file.ensureParentDirs()

                val text = JsonHelper.toCompactString(record.toJson())
                val path = file.path

                add(DiskTaskFactory.instance.createTextWriteTask(path, text))
            }

            // The user cache's enabled flag serves as a pending-write marker. The cache is written
            // only while the flag is on, and the flag is switched off here, so later saves skip it
            // until it is enabled again.
            val userWeather = WeatherManager.getInstance().userCache
            if (userWeather.getEnabled()) {
                userWeather.setEnabled(false)

                val path = weatherCachePath + "/" + "user_weather.json"

                val text = JsonHelper.toCompactString(userWeather.toJson())
                add(DiskTaskFactory.instance.createTextWriteTask(path, text))
            }
        }

        /**
         * Announces the start on taskStartSignal before the queued writes begin.
         */
        override fun doStart() {
            val event = TaskEvent(TaskEvent.start)
            event.target = this
            taskStartSignal.dispatch(event)
            super.doStart()
        }
    }

    private fun log(message: String) {
        AppLog.debug("WeatherCache", message)
    }

    /**
     * Stores the failure on the existing record for the request, or on a newly created one. Only
     * the download time is stamped, not the successful one, so getExpireTimeMillis still follows
     * the last good download.
     */
    private fun handleError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = TimeUtils.now()

        val record = getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadMillis(gmt)
            record.stationId = request.getStationId()
            record.dirty = true
        }

        // The record is marked dirty directly rather than through putRecord, so the purge and save
        // are scheduled here.
        validateCall.schedule()

        val event = ChangeEvent(request.locationId, request.requestId, request.providerId)
        changeSignal.dispatch(event)
    }

    /**
     * Parses a successful download. For "current" it builds a MomentWeather, plus a nowcasting
     * ForecastWeather2 when the body has a "nowcasting" object. For "forecast" it builds a
     * ForecastWeather2. Any other requestId throws.
     */
    private fun handleResponse(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.json?.jsonObject)

        val requestId = request.requestId
        val locationId = request.locationId

        val weather = json["weather"] as? JsonObject
        val qualifiedLocationId = LocationIds.qualifyId(request.locationId)

        // Throws when weather.provider.id is absent, after attaching the request text to error
        // reports.
        val serverProviderId = JsonHelper.getString(JsonHelper.getJsonObject(weather, "provider"), "id") ?: run {
                ErrorReporter.setInfo("request", request.toString())
                throw (IllegalStateException("serverProviderId is null"))
            }

        // With no user-selected provider, the request adopts the provider the server answered
        // with, so records are keyed under that provider.
        if (request.selectedProviderId == null) request.providerId = serverProviderId
        val providerId = request.providerId!!

        if ("current" == requestId) {
            val record = MomentWeather(qualifiedLocationId, requestId, providerId)
            record.loadModel(weather)
            fillResponse(request, json, record)

            val nowcasting = JsonHelper.getJsonObject(json, "nowcasting")
            if (nowcasting != null) {
                // Nowcasting gets its own request with requestId "nowcasting", so it is stored
                // under a separate key next to the current record.
                val nowcastingRequest = WeatherRequest(locationId, "nowcasting", request.providerId)
                nowcastingRequest.selectedProviderId = request.selectedProviderId
                val nowcastingRecord = ForecastWeather2(qualifiedLocationId, "nowcasting", providerId)
                nowcastingRecord.loadFromJsonPair(weather, nowcasting)
                fillResponse(nowcastingRequest, json, nowcastingRecord)
            }
        } else if ("forecast" == requestId) {
            val record = ForecastWeather2(qualifiedLocationId, requestId, providerId)
            record.loadFromJson(weather)
            record.setUrl(task.url)
            val updateTime = record.getUpdateTime()
            val gmt = TimeUtils.now()
            // Two days is 172,800,000 ms. An older forecast is still stored; it is only logged.
            if (gmt - updateTime > 1000L * 3600 * 24 * 2) {
                AppLog.warn("ForecastWeatherRecord update time is older than 2 days, updateTime=" + updateTime + ", gmt=" + gmt)
            }
            fillResponse(request, json, record)
        } else {
            throw IllegalArgumentException("Unknown request type $requestId")
        }

        // fillResponse stores records without scheduling, so one save is scheduled here after
        // every record of this response is stored.
        validateCall.schedule()

        val event = ChangeEvent(locationId, requestId, serverProviderId)
        changeSignal.dispatch(event)
    }

    /**
     * Removes records from memory only; files already written stay on disk. Age is measured from
     * the last download attempt.
     */
    private fun purgeRecords() {
        Mp.looper().tick()

        if (Mp.now() - lastPurgeTime < 1000 * 3600 * 24) return
        AppLog.debug("WeatherCache", "purgeRecords: ")
        var i = 0
        val it = records.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val record = records[entry.key] as WeatherRecord
            // Forecasts are kept 5 days (432,000,000 ms) and other records 1 day (86,400,000 ms).
            // A record with no download time reads as time 0 and is removed.
            val maxAge: Long = (if ("forecast" == record.requestId) 1000 * 3600 * 24 * 5 else 1000 * 3600 * 24).toLong()
            if (Mp.now() - record.getDownloadTimeMillis() < maxAge) continue
            AppLog.debug("WeatherCache", "purgeRecords: purging " + entry.key)
            it.remove()
            i++
        }
        lastPurgeTime = Mp.now()
        AppLog.info("WeatherCache", "purgeRecords: purged " + i + ". Record count " + records.size)
    }

    /**
     * Starts a SaveTask for the currently dirty records. If one is already running, it only sets
     * saveRequested, and saveFinishListener performs the save later.
     */
    private fun save() {
        AppLog.info("WeatherCache", "WeatherCache.save()")
        Mp.looper().tick()
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            saveRequested = true
            return
        }

        val task = SaveTask(recordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add(saveFinishListener)
        task.start()
        runningSaveTask = task
    }

    /**
     * Stamps the record as freshly and successfully downloaded, derives its expiry from the
     * httpHeaders maxAge, and stores it. When httpHeaders is missing, the record is neither
     * updated nor stored.
     */
    private fun fillResponse(request: WeatherRequest, response: JsonObject, record: WeatherRecord) {
        val gmt = TimeUtils.now()

        val headers = response["httpHeaders"] as? JsonObject
        if (headers == null) {
            AppLog.error("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }

        // -1 stands for no usable max-age. WeatherRecord.getCacheAgeSec turns it into 30 minutes.
        var maxAgeSec: Int = -1

        val maxAge = headers["maxAge"] as? JsonPrimitive

        val maxAgeText = maxAge?.contentOrNull

        if (maxAge == null || maxAgeText == null) {
            ErrorReporter.report(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        } else {
            try {
                maxAgeSec = maxAgeText.toInt()
            } catch (e: NumberFormatException) {
                ErrorReporter.report(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        }

        // Caps the max-age at one day, e.g. 172800 s becomes 86400 s.
        if (maxAgeSec > 24 * 3600) {
            AppLog.severe("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
            maxAgeSec = 24 * 3600
        }

        record.error = null
        record.setSuccessfulDownloadMillis(gmt)
        record.setDownloadMillis(gmt)
        record.expireAgeSec = maxAgeSec
        record.stationId = request.getStationId()
        record.dirty = true

        // Both flags are false because dirty is set just above, and handleResponse schedules the
        // save and dispatches the change itself.
        putRecord(request, record, false, false)
    }

    /**
     * Entry point for finished downloads. A set error goes to handleError; otherwise the JSON body
     * is required and parsed.
     */
    fun handleDownloadTask(task: WeatherDownloadTask) {
        Mp.looper().tick()
        if (task.error != null) {
            handleError(task)
            return
        }
        handleResponse(task)
    }

    /**
     * Loads asynchronously through WeatherLoadFromCacheTask. When it finishes, task.weather, which
     * may be null, is passed to the callback if one is given.
     */
    fun loadFromCache(request: WeatherRequest, callback: WeatherRecord.RecordCallback?) {
        val task = WeatherLoadFromCacheTask(request)
        task.onFinishCallback = object : Task2.Callback {
            override fun onFinish(event: TaskEvent) {
                val record = task.weather
                callback?.run(record)
            }
        }
        task.start()
    }

    fun fetch(request: WeatherRequest, callback: WeatherRecord.RecordCallback?) = loadFromCache(request, callback)

    fun getRecord(request: WeatherRequest, callback: WeatherRecord.RecordCallback?) = loadFromCache(request, callback)

    fun findRecord(request: WeatherRequest, create: Boolean): WeatherRecord? = getRecord(request, create)

    /**
     * Looks up the record under request.providerId. With create set, a record from
     * WeatherLoadFromCacheTask.FACTORY is inserted, so later lookups return that same instance.
     */
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherRecord? {
        Mp.looper().tick()
        val providerId = request.providerId
        val key = buildKey(request.locationId, request.requestId, providerId)
        if (records.containsKey(key)) return records[key]

        var record: WeatherRecord? = records[key]
        if (record == null && create) {
            record = WeatherLoadFromCacheTask.FACTORY.create(request)
            records[key] = record
        }

        return record
    }

    /**
     * Keys the record by selectedProviderId when set, and otherwise by the record's own provider.
     * A record fetched with automatic provider choice therefore lands under the provider that
     * produced it.
     */
    fun putRecord(request: WeatherRequest, record: WeatherRecord, markDirty: Boolean, notifyChange: Boolean): WeatherRecord {
        Mp.looper().tick()
        var providerId = request.selectedProviderId
        if (providerId == null) {
            providerId = record.providerId
        }

        val locationId = LocationIds.qualifyId(request.locationId)
        val key = buildKey(locationId, request.requestId, providerId)
        records[key] = record
        if (markDirty) {
            record.dirty = true
            validateCall.schedule()
        }

        if (notifyChange) {
            val event = ChangeEvent(locationId, request.requestId, providerId)
            changeSignal.dispatch(event)
        }

        return record
    }

    /**
     * Unlike putRecord, this never marks the record dirty or schedules a save, but it always
     * dispatches a ChangeEvent.
     */
    fun addRecord(record: WeatherRecord) {
        Mp.looper().tick()
        val key = buildKey(LocationIds.qualifyId(record.locationId), record.requestId, record.providerId)
        records[key] = record

        val event = ChangeEvent(record.locationId, record.requestId, record.providerId)
        changeSignal.dispatch(event)
    }

    /**
     * Requests a purge-and-save pass, which writes only records currently flagged dirty.
     */
    fun flush() {
        validateCall.schedule()
    }

    companion object {

        /**
         * Appends ".json" to the key and removes every "gn:" when the key starts with it.
         */
        fun fileName(locationId: String, requestId: String, providerId: String?): String {
            val key = buildKey(locationId, requestId, providerId)
            var name: String
            if (key.startsWith("gn:")) {
                name = key.replace("gn:", "")
                name += ".json"
            } else {
                name = key
                name += ".json"
            }
            return name
        }

        fun recordFileName(record: WeatherRecord): String {
            return fileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * Example: stripped id 123, requestId forecast, provider p gives 123_forecast_p. A null
         * provider gives 123_forecast.
         */
        fun buildKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationIds.stripPrefix(locationId) + "_" + requestId
            if (providerId != null) result += "_" + providerId
            return result
        }

    }

    /**
     * providerId is only a constructor parameter and is not kept as a property.
     */
    class ChangeEvent(val locationId: String, val requestId: String, providerId: String?) : Event("change")
}
