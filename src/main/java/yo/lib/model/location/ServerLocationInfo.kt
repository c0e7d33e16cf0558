/*
 * Holds a location record parsed from a server JSON node: id, name, path, optional parent city,
 * coordinates, time zone, season map, weather provider ids, weather station and landscape list. It
 * writes the record back out with the same key names. readServerNode fills the server fields,
 * either from the constructor or when called directly, and readJson adds the provider ids and
 * station that writeJson saves. copy and setContent duplicate the data into another instance. Most
 * accessors call assertThread, which defers to a ThreadController given by setThreadController
 * until seal turns the checks off. Changing the station or a provider id, or calling
 * discardDigest, raises isInvalid, and it stays raised until apply clears it.
 */
package yo.lib.model.location

import app.weather.ids.LocationIds
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.core.AppLog
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.Threads
import rs.lib.time.TimeZoneHelper
import yo.lib.model.location.climate.SeasonMap
import yo.lib.model.server.LandscapeServer

class ServerLocationInfo(
    p: JsonObject? = null
) : Cloneable {
    private lateinit var _id: String
    val id: String
        get() {
            assertThread()
            return _id
        }
    /**
     * Read from e_digest; discardDigest clears it and marks the record invalid.
     */
    var digest: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    private lateinit var _name: String
    val name: String
        get() {
            assertThread()
            return _name
        }
    private lateinit var _path: String
    val path: String
        get() {
            assertThread()
            return _path
        }
    /**
     * Parent city id, set only when this location is a district; readServerNode drops it when it
     * equals this location's own id.
     */
    var cityId: String? = null
        private set
    var cityDigest: String? = null
        private set
    var isInvalid = false
        get() {
            assertThread()
            return field
        }
        private set
    var timeZone = 0f
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    private lateinit var _earthPosition: EarthPosition
    val earthPosition: EarthPosition
        get() {
            assertThread()
            return _earthPosition
        }
    /**
     * NaN means unknown, and writeJson leaves the elevation key out in that case.
     */
    var elevation = Float.NaN.toDouble()
    var featureCode: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null
    @Transient
    private var isSealed = false
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    var landscapeItems: Array<LandscapeItem>? = null
        get() {
            assertThread()
            return field
        }
    var seasonMap: SeasonMap? = null
        get() {
            assertThread()
            return field
        }
        private set
    var stationInfo: StationInfo? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // Assigning the same instance, or another station with the same id, is ignored and
            // leaves isInvalid as it is. For example, replacing station "A" with a copy of "A"
            // changes nothing, while switching to "B" or to null raises isInvalid.
            if (field === value) return
            if (value != null && field != null && field!!.id == value.id) return
            field = value
            isInvalid = true
        }
    private var threadController: ThreadController? = null

    /**
     * readServerNode uses this when the node has no season_map. A latitude of 0 or above picks the
     * first text, and a negative one such as -33.9 picks the second, whose season names are
     * shifted by half a year. earthPosition must already be set.
     */
    private val defaultSeasonMapText: String
        get() {
            assertThread()
            return if (this.earthPosition.latitude >= 0) {
                "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
            } else {
                "03.10:autumn/06.01:winter/10.01:spring/11.05:summer"
            }
        }

    /**
     * Passing a node runs readServerNode, so a node without id, name or path makes construction
     * throw. With null, the lateinit fields stay unset until readServerNode, readJson or
     * setContent fills them.
     */
    init {
        if (p != null) {
            readServerNode(p)
        }
    }

    /**
     * Checks are skipped once sealed, when Threads has no current thread, and when no
     * controller has been set.
     */
    private fun assertThread() {
        if (isSealed) return
        if (Threads.current() == null) {
            return
        }
        threadController?.checkThread()
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" always yields a fixed id that setProviderId cannot change. Any other
        // unknown requestId is recorded as a log extra and then throws.
        return when (requestId) {
            "current" -> _currentProviderId
            "forecast" -> _forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                AppLog.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    private fun readJsonLandscapes(p: JsonObject): Array<LandscapeItem>? {
        assertThread()
        // A missing "l" is logged and yields null, which readServerNode then stores, clearing any
        // earlier landscapeItems.
        val element = JsonHelper.getElement(p, "l")
        if (element == null) {
            AppLog.e(IllegalArgumentException("\"l\" node missing"))
            return null
        }

        // A single landscape may come as an object instead of an array
        val array = (element as? JsonArray) ?: JsonArray(listOf(element as JsonObject))

        // Each entry must be a JSON object. For example, {"l":{"id":"x"}} yields one item with
        // shortId x and version 1, because "v" is absent.
        val result = List(array.size) { i ->
            val itemNode = array[i].jsonObject
            LandscapeItem().apply {
                shortId = JsonHelper.getString(itemNode, "id")
                name = JsonHelper.getString(itemNode, "name")
                // Normalized the same way as the location id, so that readServerNode can compare
                // the two directly.
                geonameId = LocationIds.normalizeNullableId(JsonHelper.getString(itemNode, "geoname_id"))
                version = JsonHelper.getInt(itemNode, "v", 1)
                val viewsArray = JsonHelper.getJsonArray(itemNode, "views")
                if (viewsArray != null) {
                    views = Array(viewsArray.size) { viewsArray[it].jsonPrimitive.content }
                }
            }
        }.toTypedArray()

        return result
    }

    /**
     * Mirrors readJsonLandscapes by producing {"landscapes":{"l":[...]}}; nothing is written when
     * landscapeItems is null.
     */
    private fun writeJsonLandscapes(map: MutableMap<String, JsonElement>) {
        assertThread()
        val items = this.landscapeItems
        if (items == null) return

        val landscapes = LinkedHashMap<String, JsonElement>().also {
            map["landscapes"] = JsonObject(it)
        }
        val list = mutableListOf<JsonElement>().also {
            landscapes["l"] = JsonArray(it)
        }
        for (item in items) {
            // An item that fails to serialize is logged and left out, and the remaining items are
            // still written.
            try {
                LinkedHashMap<String, JsonElement>().also {
                    JsonHelper.putString(it, "id", item.shortId)
                    JsonHelper.putString(it, "name", item.name)
                    JsonHelper.putString(it, "geoname_id", item.geonameId)
                    JsonHelper.putInt(it, "v", item.version)
                    item.views?.let { views ->
                        val viewList = mutableListOf<JsonElement>()
                        for (view in views) viewList += JsonPrimitive(view)
                        JsonHelper.putArray(it, "views", JsonArray(viewList))
                    }
                    list.add(JsonObject(it))
                }
            }
            catch(e: Exception) {
                AppLog.e(e)
            }
        }
    }

    /**
     * Acknowledges pending changes; no other method in this class clears isInvalid.
     */
    fun apply() {
        assertThread()
        isInvalid = false
    }

    /**
     * Object.clone copies field by field, so the clone shares the landscape array, station,
     * position, season map and thread controller with this instance. copy makes a deeper
     * duplicate.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The copy has no thread controller and is not sealed. Its landscapeItems is a new array
     * holding the same LandscapeItem objects, while station, position and season map are copied.
     * Because the station goes through the stationInfo setter, the copy's isInvalid is true
     * whenever a station is present. Throws if this instance's lateinit fields were never set.
     */
    fun copy(): ServerLocationInfo {
        assertThread()
        val ob = ServerLocationInfo()
        ob._id = this.id
        ob._name = this.name
        ob._path = this.path
        ob.cityId = this.cityId
        ob.cityDigest = this.cityDigest
        ob.timeZone = this.timeZone
        ob.digest = this.digest
        ob.featureCode = this.featureCode
        ob._currentProviderId = this._currentProviderId
        ob._forecastProviderId = this._forecastProviderId
        ob.landscapeId = this.landscapeId
        ob.landscapeItems = this.landscapeItems?.clone()
        ob.stationInfo = this.stationInfo?.copy()
        ob._earthPosition = this._earthPosition.copy()
        ob.elevation = this.elevation
        ob.seasonMap = this.seasonMap?.copy()
        return ob
    }

    fun discardDigest() {
        assertThread()
        this.digest = ""
        this.isInvalid = true
    }

    fun findLandscapeId(): String? {
        assertThread()
        val lid = this.landscapeId
        // With no landscape from the server, an airport feature code still maps to a fixed
        // landscape id.
        if (lid == null) {
            if (FEATURE_CODE_AIRP == this.featureCode) return "com.yowindow.airport"
            return null
        }
        return LandscapeServer.resolvePhotoLandscapeUrl(lid)
    }

    val isDistrict: Boolean get() {
        assertThread()
        return this.cityId != null
    }

    /**
     * Reads the stored form that writeJson produces: the server fields plus provider ids and
     * station. Provider ids and station are read even when missing coordinates make the result
     * false. A missing station sets stationInfo to null, which raises isInvalid if a station was
     * set before.
     */
    fun readJson(p: JsonObject?): Boolean {
        assertThread()
        val hasCoordinates = this.readServerNode(p)
        this._currentProviderId = JsonHelper.getString(p, "currentProviderId")
        this._forecastProviderId = JsonHelper.getString(p, "forecastProviderId")
        val stationJson = JsonHelper.getJsonObject(p, "station")
        this.stationInfo = StationInfo.fromJson(stationJson)
        return hasCoordinates
    }

    /**
     * Returns false when latitude or longitude is missing or NaN. In that case only id, name, path
     * and the city fields are updated, and every later field keeps its previous value, or stays
     * unset on a fresh instance.
     */
    fun readServerNode(p: JsonObject?): Boolean {
        assertThread()
        // A missing id, name or path throws IllegalStateException through checkNotNull.
        this._id = checkNotNull(LocationIds.normalizeNullableId(JsonHelper.getString(p, "id")))
        this._name = checkNotNull(JsonHelper.getString(p, "name")) { "name is null" }
        this._path = checkNotNull(JsonHelper.getString(p, "path")) { "path is null" }
        this.cityId = JsonHelper.getString(p, "city")
        // A city equal to the location itself is logged and dropped, so isDistrict stays false.
        if (LocationIds.normalizeNullableId(this.id) == LocationIds.normalizeNullableId(this.cityId)) {
            AppLog.setExtra("cityId", this.cityId)
            AppLog.e(IllegalStateException("cityId matches regionId"))
            this.cityId = null
        }
        this.cityDigest = JsonHelper.getString(p, "e_city_digest")

        val lat = JsonHelper.getFloat(p, "latitude")
        val lon = JsonHelper.getFloat(p, "longitude")

        if (lat.isNaN() || lon.isNaN()) return false

        this._earthPosition = EarthPosition(lat, lon)
        this.elevation = JsonHelper.getFloat(p, "elevation").toDouble()
        val tz = TimeZoneHelper.parse(JsonHelper.getString(p, "e_time_zone"))
        // An unparsable time zone keeps the previous value, which is 0 on a new instance.
        if (!tz.isNaN()) {
            timeZone = tz
        }

        val seasonMapText = JsonHelper.getString(p, "season_map") ?: defaultSeasonMapText
        seasonMap = SeasonMap(seasonMapText)

        this.digest = JsonHelper.getString(p, "e_digest")
        this.featureCode = JsonHelper.getString(p, "feature_code")

        // all landscapes
        JsonHelper.getJsonObject(p, "landscapes")?.let {
            landscapeItems = readJsonLandscapes(it)
            // landscapeId comes from the first item whose geoname id equals this id, and the
            // return leaves readServerNode at once. When no item matches, landscapeId keeps its
            // earlier value.
            landscapeItems?.forEach { item ->
                if (this.id == item.geonameId) {
                    this.landscapeId = item.shortId
                    return true
                }
            }
        }

        return true
    }

    /**
     * Disables thread checks.
     */
    fun seal() {
        isSealed = true
    }

    /**
     * Overwrites every data field from ob but keeps this instance's thread controller, seal state
     * and isInvalid. The exception is the stationInfo setter, which raises isInvalid when the
     * station id changes.
     */
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        this._id = ob.id
        this._name = ob.name
        this._path = ob.path
        this.cityId = ob.cityId
        this.cityDigest = ob.cityDigest
        this.timeZone = ob.timeZone
        this.digest = ob.digest
        this.featureCode = ob.featureCode
        this._currentProviderId = ob._currentProviderId
        this._forecastProviderId = ob._forecastProviderId
        this.landscapeId = ob.landscapeId
        this.landscapeItems = ob.landscapeItems?.clone()
        this.stationInfo = ob.stationInfo?.copy()
        this._earthPosition = ob._earthPosition.copy()
        this.elevation = ob.elevation
        this.seasonMap = ob.seasonMap?.copy()
    }

    fun setProviderId(requestId: String, value: String?) {
        assertThread()
        // Setting the current value returns early. For example, "nowcasting" with its fixed id
        // returns here, while any other value for "nowcasting" reaches the throw.
        if (getProviderId(requestId) == value) return
        when (requestId) {
            "current" -> {
                this._currentProviderId = value
                this.isInvalid = true
            }
            "forecast" -> {
                this._forecastProviderId = value
                this.isInvalid = true
            }
            else -> {
                AppLog.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun setThreadController(threadController: ThreadController) {
        this.threadController = threadController
    }

    /**
     * Key names match those that readServerNode and readJson look up. earthPosition must be set,
     * since it is read without a null check.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()

        // basic location
        JsonHelper.putString(map, "id", this.id)
        JsonHelper.putString(map, "name", this.name)
        JsonHelper.putString(map, "path", this.path)

        // district
        JsonHelper.putString(map, "city", this.cityId)
        JsonHelper.putString(map, "e_city_digest", this.cityDigest)

        // geo
        val earthPosition = this._earthPosition
        JsonHelper.putString(map, "latitude", earthPosition.latitude.toString())
        JsonHelper.putString(map, "longitude", earthPosition.longitude.toString())
        if (!this.elevation.isNaN()) {
            JsonHelper.putString(map, "elevation", this.elevation.toString())
        }
        JsonHelper.putString(map, "e_time_zone", TimeZoneHelper.format(this.timeZone))
        if (this.seasonMap == null) {
            AppLog.info("seasonMap is null")
        }
        JsonHelper.putString(map, "season_map", this.seasonMap.toString())

        JsonHelper.putString(map, "e_digest", this.digest)
        JsonHelper.putString(map, "feature_code", this.featureCode)

        // serviceProviders
        JsonHelper.putString(map, "currentProviderId", this._currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", this._forecastProviderId)

        this.stationInfo?.let { stationInfo ->
            val props = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(map, "station", JsonObject(props))
            stationInfo.writeJson(props)
        }

        writeJsonLandscapes(map)
    }

    class LandscapeItem {
        var geonameId: String? = null
        @JvmField
        var shortId: String? = null
        @JvmField
        var name: String? = null
        @JvmField
        var version = 1
        @JvmField
        var views: Array<String>? = null

        /**
         * Identity rests on shortId alone: two items are equal only when both shortIds are set and
         * match, so an item without a shortId equals only itself. hashCode agrees by hashing
         * shortId, or returning 0 when it is null.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }
            val v = other as LandscapeItem
            return if (shortId != null && v.shortId != null) {
                shortId == v.shortId
            } else false
        }

        override fun hashCode(): Int {
            return shortId?.hashCode() ?: 0
        }
    }

    companion object {
        const val FEATURE_CODE_ADM = "ADM"

        /**
         * Located at an airport.
         */
        const val FEATURE_CODE_AIRP = "AIRP"
        const val FEATURE_CODE_PPLX = "PPLX"
    }
}
