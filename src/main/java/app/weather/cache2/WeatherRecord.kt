/*
 * Holds the data shared by every cached weather record: identity, download times, HTTP cache age,
 * error and station, while subclasses supply the weather model itself. Times are kept as formatted
 * strings, clamped so they never lie in the future, and parsed to milliseconds for the expiry and
 * validity checks. load and toJson read and write the same flat JSON layout, with the model nested
 * under "weatherModel" only when hasWeatherModel is set.
 */
package app.weather.cache2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.RsErrorJson
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.time.TimeUtils

abstract class WeatherRecord(var locationId: String, var requestId: String, val providerId: String) : Cloneable {

    val id: String get() = requestId
    var expireAgeSec: Int = 0
    var error: RsError? = null
    var stationId: String? = null
    var tag: String? = null
    /**
     * Set when the record changes and cleared by WeatherCache when it picks the record for a save.
     */
    var dirty: Boolean = false

    @JvmField
    var hasWeatherModel = false

    /**
     * A null or empty string reads as 0 ms in the getters below.
     */
    private var successfulDownloadTime: String? = null
    private var downloadTime: String? = null

    /**
     * The copy comes from createEmpty, so its identity fields come from the subclass. Times pass
     * through the setters and are clamped again. tag and dirty are not copied.
     */
    public override fun clone(): Any {
        val copy = createEmpty()
        copy.setDownloadTime(this.downloadTime)
        copy.setSuccessfulDownloadTime(this.successfulDownloadTime)
        copy.expireAgeSec = this.expireAgeSec
        copy.error = this.error
        copy.stationId = this.stationId
        copy.hasWeatherModel = this.hasWeatherModel
        return copy
    }

    protected abstract fun createEmpty(): WeatherRecord
    protected abstract fun readModel(json: JsonObject?)
    abstract fun writeModel(map: MutableMap<String, JsonElement>)

    fun getDownloadTime(): String? {
        return downloadTime
    }

    fun getDownloadTimeMillis(): Long {
        val time = this.downloadTime
        return if (time != null && time != "") {
            TimeUtils.parseTime(time)
        } else {
            0L
        }
    }

    /**
     * Returns 0 when no successful download is recorded. Otherwise: successful download time plus
     * getCacheAgeSec seconds.
     */
    fun getExpireTimeMillis(): Long {
        val time = successfulDownloadTime ?: return 0L
        return (getCacheAgeSec().toLong() * 1000) + TimeUtils.parseTime(time)
    }

    /**
     * -1 (no max-age) yields 1800 s. Any other value gets 65 s added, e.g. 600 becomes 665 and 0
     * becomes 65.
     */
    fun getCacheAgeSec(): Long {
        var ageSec = expireAgeSec.toLong()
        if (ageSec.toInt() == -1) return 30 * 60
        val additionalSec = 60L + 5
        return ageSec + additionalSec
    }

    /**
     * Uses fixed ages independent of expireAgeSec: 1 hour for "current" and 8 hours for
     * "forecast". A record never successfully downloaded counts as expired, and any other
     * requestId throws.
     */
    fun isExpired(): Boolean {
        val now = TimeUtils.now()
        val downloadMillis = getSuccessfulDownloadMillis()
        if (downloadMillis == 0L) return true
        return when (requestId) {
            "current" -> {
                now - downloadMillis > 60 * 60 * 1000
            }
            "forecast" -> {
                now - downloadMillis > 8 * 60 * 60 * 1000
            }
            else -> {
                throw IllegalStateException("Unexpected requestId=" + requestId)
            }
        }
    }

    /**
     * False when TimeUtils.isInvalid rejects the expire time. Otherwise valid until now passes it.
     */
    fun isValid(): Boolean {
        val expireTime = getExpireTimeMillis()
        val invalid = TimeUtils.isInvalid(expireTime)
        if (invalid) return false
        return TimeUtils.now() <= expireTime
    }

    /**
     * Fills the record from JSON written by toJson. An early return leaves the fields assigned
     * before it changed and the rest untouched.
     */
    fun load(json: JsonObject?) {
        val loadedLocationId = JsonHelper.getStringOr(json,"locationId", "")
        if (loadedLocationId == null) {
            ErrorReporter.report(IllegalStateException("locationId missing in weatherJson"))
            return
        }

        locationId = loadedLocationId

        val loadedRequestId = JsonHelper.getStringOr(json,"requestId", "")
        if (loadedRequestId == null) {
            ErrorReporter.report(IllegalStateException("requestId missing in weatherJson"))
            return
        }

        requestId = loadedRequestId

        val isCurrent = "current" == loadedRequestId
        // Only "current", "forecast" and "nowcasting" are accepted.
        if (!isCurrent && (requestId != "forecast") && (requestId != "nowcasting")) {
            ErrorReporter.setInfo("requestId", requestId)
            ErrorReporter.report(IllegalStateException("unexpected requestId"))
            return
        }

        // hasWeatherModel follows whether the JSON carries a model, so a later toJson writes one
        // back only if it was present.
        val model = json?.get("weatherModel") as? JsonObject
        hasWeatherModel = model != null
        if (model != null) {
            readModel(model)
        }

        setSuccessfulDownloadTime(JsonHelper.getString(json,"successfulDownloadTime"))
        setDownloadTime(JsonHelper.getString(json,"downloadTime"))
        // A missing expireAgeSec becomes 0, which getCacheAgeSec turns into 65 s.
        expireAgeSec = JsonHelper.getInt(json,"expireAgeSec", 0)

        val errorJson = JsonHelper.getJsonObject(json,"error")
        if (errorJson != null) {
            error = RsErrorJson.instance.read(errorJson)
        }

        stationId = JsonHelper.getString(json,"stationId")
    }

    fun loadModel(json: JsonObject?) {
        readModel(json)
    }

    /**
     * The model goes first, then the common fields. error and weatherModel are added only when
     * present.
     */
    fun toJson(): JsonObject {
        val map: MutableMap<String, JsonElement> = LinkedHashMap()
        writeModelFields(map)
        return JsonObject(map)
    }

    fun setDownloadMillis(millis: Long) {
        setDownloadTime(formatTime(millis))
    }

    fun setSuccessfulDownloadMillis(millis: Long) {
        setSuccessfulDownloadTime(formatTime(millis))
    }

    // Replaces a time that lies in the future with the current time
    private fun clampTime(time: String?): String? {
        val now = TimeUtils.now()
        val millis = if ((time == null) || (time == "")) 0L else TimeUtils.parseTime(time)
        if (millis == 0L) return time
        // Null, empty or zero times are kept unchanged. Only times more than one second ahead are
        // replaced, e.g. now+5000 ms becomes now.
        if (millis > now + 1000) return TimeUtils.formatTime(now)
        return time
    }

    private fun getSuccessfulDownloadMillis(): Long {
        val time = successfulDownloadTime
        return if (time != null && time != "") {
            TimeUtils.parseTime(time)
        } else {
            0L
        }
    }

    private fun setDownloadTime(time: String?) {
        downloadTime = clampTime(time)
    }

    private fun setSuccessfulDownloadTime(time: String?) {
        successfulDownloadTime = clampTime(time)
    }

    private fun writeModelFields(map: MutableMap<String, JsonElement>) {
        if (hasWeatherModel) {
            val modelMap = LinkedHashMap<String, JsonElement>()
            writeModel(modelMap)
            val modelJson = JsonObject(modelMap)
            map["weatherModel"] = modelJson
        }
        writeCommonFields(map)
    }

    private fun writeCommonFields(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "locationId", locationId)
        JsonHelper.putString(map, "requestId", requestId)
        JsonHelper.putString(map, "successfulDownloadTime", successfulDownloadTime)
        JsonHelper.putString(map, "downloadTime", downloadTime)
        JsonHelper.putInt(map, "expireAgeSec", expireAgeSec)

        val currentError = error
        if (currentError != null) {
            val errorMap = LinkedHashMap<String, JsonElement>()
            RsErrorJson.instance.write(currentError, errorMap)
            val errorJson = JsonObject(errorMap)
            map["error"] = errorJson
        }

        JsonHelper.putString(map, "stationId", stationId)
    }

    /**
     * copy returns null for null and otherwise a clone with the clone() rules above.
     */
    companion object utils {
        fun copy(record: WeatherRecord?): WeatherRecord? {
            if (record == null) return null

            return record.clone() as WeatherRecord
        }

        fun formatTime(millis: Long): String {
            return TimeUtils.formatTime(millis)
        }
    }

    interface RecordCallback {
        fun run(record: WeatherRecord?)
    }
}
