/*
 * Holds one weather location's user-side settings (custom name, landscape, provider and season
 * ids, station, demo and auto flags) on top of a ServerLocationInfo, and derives country rules,
 * titles and sun-based day or night answers from it. Setters change a field and mark a pending
 * LocationInfoDelta; nothing is broadcast until apply() dispatches that delta through onChange and
 * clears it. District locations resolve their parent city's LocationInfo on demand and cache it in
 * cityInfo. Every accessor first runs assertThread, which checks the owning thread only until
 * seal() is called. readJson and writeJson round-trip the state, with the server part nested under
 * "server".
 */
package yo.lib.model.location

import app.weather.ids.LocationIds
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.Threads
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.astro.SunPositionCalc
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import yo.lib.model.location.climate.SeasonMap

/**
 * Mutable location model whose reads and writes are bound to one thread controller until sealed.
 */
class LocationInfo {
    /**
     * location name set for this location, when null the name from server info is used
     */
    private var _name: String? = null

    /**
     * Unlike most fields, changing this through setAutoDetected does not mark the delta, so a
     * change on its own dispatches nothing on apply.
     */
    private var autoDetected = false

    /**
     * landscape id chosen for the location, may be null
     */
    private var landscapeId: String? = null

    /**
     * Provider ids per request kind, read and written through getProviderId and setProviderId;
     * null means none is set.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    private var seasonId: String? = null
    private var demo = false
    /**
     * Compared by identity in setStationInfo and copied in copy and setContent.
     */
    private var stationInfo: StationInfo? = null
    /**
     * Only set through setThreadController; while uninitialized, assertThread reports an error
     * instead of checking.
     */
    private lateinit var threadController: ThreadController

    lateinit var serverInfo: ServerLocationInfo
    /**
     * Cache for requestCityInfo, filled only for district locations.
     */
    private var cityInfo: LocationInfo? = null

    /**
     * pending changes, dispatched and reset by apply()
     */
    @Transient
    private var delta: LocationInfoDelta? = null

    /**
     * when sealed, thread checks are skipped
     */
    private var isSealed = false

    /**
     * Receives a DeltaEvent from apply() whenever pending changes exist.
     */
    @JvmField
    @Transient
    var onChange = EventDispatcher<Event>()

    /**
     * serverInfo may be null here and then stays uninitialized until readJson creates it;
     * isComplete reports which case holds.
     */
    constructor(serverInfo: ServerLocationInfo?) {
        if (serverInfo != null) this.serverInfo = serverInfo
        Threads.current()?.let { setThreadController(it) }
    }

    /**
     * Skips the check once sealed or when no current thread is known.
     */
    private fun assertThread() {
        if (isSealed) return
        if (Threads.current() == null) return
        if (!this::threadController.isInitialized) {
            // A missing controller is only reported, and the thread check is skipped.
            ErrorReporter.report(IllegalStateException("threadController is not initialized"))
            return
        }
        this.threadController.checkThread()
    }

    /**
     * Apply changes and broadcast data change event
     */
    fun apply() {
        assertThread()
        // The delta is cleared before dispatching, so changes made by listeners start a new delta
        // that goes out only on the next apply.
        val delta = this.delta
        if (delta != null) {
            val e = DeltaEvent(Event.create(), delta)
            this.delta = null
            onChange.dispatch(e)
        }
    }

    /**
     * Deep copy: server info, city info and station are copied, while the thread controller comes
     * from the calling thread and onChange is new.
     */
    fun copy(): LocationInfo {
        assertThread()
        val serverCopy = serverInfo.copy()
        val info = LocationInfo(serverCopy)
        info._name = _name
        info.setAutoDetected(isAutoDetected())
        info.setLandscapeId(getLandscapeId())
        info.currentProviderId = this.currentProviderId
        info.forecastProviderId = this.forecastProviderId
        info.setSeasonId(getSeasonId())
        info.setDemo(isDemo())
        // requestCityInfo may look up and cache the city on this instance before it is copied.
        info.cityInfo =
            if (this.serverInfo.isDistrict) this.requestCityInfo()
                .copy() else null
        val station = this.getStationInfo()
        info.setStationInfo(if (station != null) station.copy() else null)
        return info
    }

    /**
     * Loads the parent city from LocationInfoCollection by normalized cityId and caches it; throws
     * for non-districts, for a missing cityId, and when the city is itself a district.
     */
    private fun requestCityInfo(): LocationInfo {
        assertThread()
        if (!serverInfo.isDistrict) throw IllegalStateException("Not a district")
        val cached = this.cityInfo
        if (cached != null) return cached
        val cityId = LocationIds.normalizeId(checkNotNull(this.serverInfo.cityId))
        val city = LocationInfoCollection.geti().get(cityId)
        if (city.serverInfo.isDistrict) throw IllegalStateException("city must not be a district")
        this.cityInfo = city
        return city
    }

    /**
     * Returns the country code of the location's country, "us" when it is not known
     */
    fun findCountryCode(): String {
        // countryId is lazy and throws when the path has no slash, so this can throw too.
        val geonameId = this.countryId
        var code = LocationConstants.geonameIdToCountryCode.get(geonameId)
        // For a location whose regionId equals either constant, the map result is discarded and
        // the fallback "us" is returned.
        if (this.regionId == CRIMEA_ID || this.regionId == SEVASTOPOL_REGION_ID) {
            code = null
        }
        return code ?: "us"
    }

    /**
     * Find THE landscape ID which the user see
     */
    fun findLandscapeId(): String? {
        // For a district, the city's landscape replaces this location's own; if the result is null
        // the server's choice is used.
        assertThread()
        var landscapeId = getLandscapeId()
        if (this.serverInfo.isDistrict) {
            landscapeId = requestCityInfo().getLandscapeId()
        }
        if (landscapeId == null) landscapeId = this.serverInfo.findLandscapeId()
        return landscapeId
    }

    /**
     * Returns the city name if location is a district, otherwise the location name
     */
    fun formatTitle(): String? {
        assertThread()
        val name = this.name
        if (this.serverInfo.isDistrict) {
            return requestCityInfo().name
        }
        return name
    }

    /**
     * Non-null only for districts, where it gives the district's own name under the city title.
     */
    fun formatSubtitle(): String? {
        assertThread()
        if (this.serverInfo.isDistrict) {
            return name
        }
        return null
    }

    /**
     * Returns formed locality title with subtitle if it exists.
     */
    fun formatTitleWithSubtitle(): String? {
        assertThread()
        val title = formatTitle()
        val subtitle = formatSubtitle()
        // Example: a district named "B" in a city named "A" gives "A, B"; a non-district gives
        // just its name.
        if (subtitle != null) return title + ", " + subtitle
        return title
    }

    fun getEarthPosition(): EarthPosition {
        assertThread()
        return this.serverInfo.earthPosition
    }

    val id: String get() {
        assertThread()
        return this.serverInfo.id
    }

    fun getLandscapeId(): String? {
        assertThread()
        return this.landscapeId
    }

    val name: String? get() {
        assertThread()
        var name = this._name
        if (name == null) {
            name = this.serverInfo.name
        }
        return name
    }

    fun getPath(): String? {
        assertThread()
        return this.serverInfo.path
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> this.currentProviderId
            "forecast" -> this.forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=" + requestId)
        }
    }

    fun getSeasonId(): String? {
        assertThread()
        return this.seasonId
    }

    fun getSeasonMap(): SeasonMap? {
        assertThread()
        return this.serverInfo.seasonMap
    }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return this.stationInfo
    }

    /**
     * Converts the server time zone offset from hours to milliseconds; an unknown (NaN) zone gives
     * 0.
     */
    fun getTime(): Long {
        assertThread()
        val timeZone = this.serverInfo.timeZone
        if (timeZone.isNaN()) {
            return 0L
        }
        return TimeUtils.hoursToMillis(timeZone)
    }

    val timeZone: Float get() {
        assertThread()
        return this.serverInfo.timeZone
    }

    fun hasName(): Boolean {
        assertThread()
        return this._name != null
    }

    fun isAutoDetected(): Boolean {
        assertThread()
        return this.autoDetected
    }

    fun isCis(): Boolean {
        assertThread()
        val id = this.countryId
        return when (id) {
            "2017370" -> true
            "630336" -> true
            "1522867" -> true
            else -> isUkraine()
        }
    }

    private fun isOrthodoxCountry(): Boolean {
        assertThread()
        return isCis() || "3194884" == countryId || "6290252" == countryId
    }

    /**
     * Computed once from the path's first segment; for path "a/b/c" it is "a", and a path without
     * a slash throws.
     */
    val countryId: String by lazy {
        assertThread()
        val path = this.getPath()!!
        val p0 = path.indexOf("/")
        if (p0 == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        val countryId = path.substring(0, p0)
        countryId
    }

    /**
     * Second path segment or null: "a/b/c" gives "b", while "a/b" and "a" give null because the
     * second slash is missing.
     */
    private val regionId: String? by lazy {
        assertThread()
        val path = this.getPath()!!
        val p0 = path.indexOf("/")
        val p1 = if (p0 != -1) path.indexOf("/", p0 + 1) else -1
        if (p0 != -1 && p1 != -1) {
            path.substring(p0 + 1, p1)
        } else null
    }

    /**
     * Returns true if server info is set
     */
    fun isComplete(): Boolean {
        assertThread()
        return this::serverInfo.isInitialized
    }

    /**
     * Uses a threshold of 10 degrees altitude, while isNightAtGmt uses 0, so at 5 degrees both
     * return false.
     */
    fun isDaylight(time: Long): Boolean {
        assertThread()
        // setTime must come before calculate, since the calculator is shared state reused by
        // isNightAtGmt.
        this.sunMoonStateComputer.setTime(time)
        return this.sunMoonStateComputer.calculate(this.getEarthPosition()).altitude > 10
    }

    fun isDemo(): Boolean {
        assertThread()
        return this.demo
    }

    /**
     * Returns true if in location at specified GMT time it is night (sun is below 0 degrees level).
     */
    fun isNightAtGmt(time: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(time)
        return this.sunMoonStateComputer.calculate(this.getEarthPosition()).altitude < 0
    }

    /**
     * Checks whether the time falls on the notable date given by dateKind
     */
    fun isNotableDate(time: Long, dateKind: Int): Boolean {
        assertThread()
        // Month and day are compared with the values TimeUtils returns, using the numbering seen
        // in the cases below.
        val date = TimeUtils.dayOfMonth(time)
        val month = TimeUtils.month(time)
        when (dateKind) {
            HALLOWEEN -> {
                return (month == 9 && date >= 29 || month == 10 && date == 1)
            }
            VALENTINE -> return (month == 1 && date in 12..14)
            FOOL_DAY -> return (month == 3 && date == 1)
            // Matches from three days before to one day after Easter; if Easter falls on day
            // number 100, days 97 to 101 match. Orthodox countries use the other Easter
            // computation.
            EASTER -> {
                val day = TimeUtils.dayNumber(time)
                val isCatholic = !isOrthodoxCountry()
                val year = TimeUtils.year(time)
                val westEaster = TimeUtils.dayNumber(EasterDateFinder.find(year, isCatholic))
                return (day <= westEaster + 1 && day >= westEaster - 3)
            }
            INDEPENDENCE_DAY -> {
                val t = getIndependenceDate()
                // Only month and day are compared, so the fixed year in getIndependenceDate does
                // not matter; an unset date gives false.
                return !(TimeUtils.isUnset(t)
                        || month != TimeUtils.month(t)
                        || date != TimeUtils.dayOfMonth(t))
            }
            else -> return false
        }
    }

    private fun getIndependenceDate(): Long {
        assertThread()
        val countryId = this.countryId
        return when (countryId) {
            "2017370" -> TimeUtils.fromDate(2000, 6, 12)
            "6252001" -> TimeUtils.fromDate(2000, 7, 4)
            "6251999" -> TimeUtils.fromDate(2000, 7, 1)
            else -> 0L
        }
    }

    fun isUkraine(): Boolean {
        assertThread()
        return this.countryId == "690791"
    }

    /**
     * Checks whether the location is in United States of America
     */
    val isUsa: Boolean get() {
        assertThread()
        return this.countryId == "6252001"
    }

    /**
     * Checks whether the given time is a weekend day in the location's country.
     */
    fun isWeekend(time: Long): Boolean {
        assertThread()
        val dayOfWeek = TimeUtils.dayOfWeek(time)
        val countryId = this.countryId
        // Countries in this set use days 6 and 7 as the weekend; all others use 7 and 1.
        if (LocationConstantsKt.getFRI_SAT_WEEKEND_COUNTRIES_SET().contains(countryId)) {
            return dayOfWeek == 6 || dayOfWeek == 7
        }
        return dayOfWeek == 7 || dayOfWeek == 1
    }

    /**
     * Returns false without touching the other fields when the server part fails to read; on
     * success it marks the whole delta as changed.
     */
    fun readJson(p: JsonObject): Boolean {
        assertThread()
        if (!this::serverInfo.isInitialized) {
            this.serverInfo = ServerLocationInfo()
        }
        val p1 = JsonHelper.getJsonObject(p, "server")
        if (!this.serverInfo.readJson(p1)) return false

        setAutoDetected(JsonHelper.getBoolean(p, "auto", false))
        this._name  = JsonHelper.getString(p, "name")
        setLandscapeId(JsonHelper.getString(p, "landscape"))
        this.currentProviderId = JsonHelper.getString(p, "currentProviderId")
        this.forecastProviderId = JsonHelper.getString(p, "forecastProviderId")
        // Empty provider strings in stored JSON become null, since setProviderId rejects an empty
        // string.
        if (this.currentProviderId == "") {
            this.currentProviderId = null
        }
        if (this.forecastProviderId == "") {
            this.forecastProviderId = null
        }
        this.setSeasonId(JsonHelper.getString(p, "seasonId"))
        setDemo(JsonHelper.getBoolean(p, "demo", false))

        val station = JsonHelper.getJsonObject(p, "station")
        setStationInfo(StationInfo.fromJson(station))

        this.requestDelta().all = true
        return true
    }

    /**
     * Returns the pending delta, creating it on first use; apply() dispatches and clears it.
     */
    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var result = this.delta
        if (result == null) {
            result = LocationInfoDelta()
            this.delta = result
        }
        return result
    }

    /**
     * Falls back to the location's own id when the server info has no cityId.
     */
    fun resolveCityId(): String? {
        assertThread()
        val cityId = this.serverInfo.cityId
        return cityId ?: this.id
    }

    /**
     * Sets the flag first, so later accessor calls here skip the thread check; serverInfo must
     * already be initialized.
     */
    fun seal() {
        this.isSealed = true
        this.serverInfo.seal()
        if (this.serverInfo.isDistrict) {
            requestCityInfo().seal()
        }
    }

    fun setAutoDetected(autoDetected: Boolean) {
        assertThread()
        if (this.autoDetected == autoDetected) {
            return
        }
        this.autoDetected = autoDetected
    }

    /**
     * Copies all the fields but not the event dispatchers.
     */
    fun setContent(ob: LocationInfo) {
        // Copies server info in place and deep-copies city and station, leaving onChange and the
        // thread controller as they are.
        assertThread()
        this._name = ob._name
        setAutoDetected(ob.isAutoDetected())
        setLandscapeId(ob.getLandscapeId())
        this.currentProviderId = ob.currentProviderId
        this.forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        setDemo(ob.isDemo())
        this.serverInfo.setContent(ob.serverInfo)
        this.cityInfo =
            if (ob.serverInfo.isDistrict) {
                ob.requestCityInfo().copy()
            } else null
        val station = ob.getStationInfo()
        this.setStationInfo(if (station != null) station.copy() else null)
    }

    fun setDemo(demo: Boolean) {
        assertThread()
        if (this.demo == demo) {
            return
        }
        this.demo = demo
    }

    /**
     * The literal string "null" is reported and ignored rather than stored, keeping writeJson from
     * throwing on it later.
     */
    fun setLandscapeId(landscapeId: String?) {
        assertThread()
        if (landscapeId == "null") {
            ErrorReporter.report(IllegalStateException("landscape id is null string"))
            return
        }
        if (this.landscapeId == landscapeId) return
        this.landscapeId = landscapeId
        this.requestDelta().all = true
    }

    fun setName(name: String) {
        assertThread()
        if (this._name == name) {
            return
        }
        this._name = name
        this.requestDelta().all = true
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // Checked before the lookup, so an empty id fails even for an unknown requestId.
        if (providerId == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=" + requestId)
        // For "nowcasting", passing the fixed value returns here, and any other value reaches the
        // throwing branch; an unknown requestId throws inside getProviderId.
        if (this.getProviderId(requestId) == providerId) {
            return
        }
        when (requestId) {
            "current" -> {
                this.currentProviderId = providerId
                this.requestDelta().all = true
            }
            "forecast" -> {
                this.forecastProviderId = providerId
                this.requestDelta().all = true
            }
            else -> throw IllegalStateException("Unexpected providerId=" + providerId)
        }
    }

    fun setSeasonId(seasonId: String?) {
        assertThread()
        if (this.seasonId == seasonId) return
        this.seasonId = seasonId
        this.requestDelta().all = true
    }

    /**
     * An equal but distinct StationInfo still counts as a change, and only the delta's station
     * flag is set, not the all flag.
     */
    fun setStationInfo(stationInfo: StationInfo?) {
        assertThread()
        if (this.stationInfo === stationInfo) {
            return
        }
        this.stationInfo = stationInfo
        this.requestDelta().setStationInfo(true)
    }

    /**
     * Also passed to serverInfo when present; a serverInfo created later in readJson does not
     * receive it here.
     */
    fun setThreadController(threadController: ThreadController) {
        this.threadController = threadController
        if (this::serverInfo.isInitialized) {
            this.serverInfo.setThreadController(threadController)
        }
    }

    /**
     * After the JSON it adds derived values; findLandscapeId may trigger a city lookup for a
     * district.
     */
    override fun toString(): String {
        assertThread()
        val o = LinkedHashMap<String, JsonElement>()
        writeJson(o)
        var text = JsonHelper.toPrettyString(JsonObject(o))
        text += "\nresolvedLandscapeId=" + this.findLandscapeId()
        text += "\nisDistrict()=" + this.serverInfo.isDistrict
        text += "\ncityId=" + LocationIds.normalizeNullableId(
            this.serverInfo.cityId
        )
        return text
    }

    /**
     * Writes the server part under "server", optional fields through JsonHelper, and the station
     * only when one is set.
     */
    fun writeJson(o: MutableMap<String, JsonElement>) {
        assertThread()
        val serverJson = LinkedHashMap<String, JsonElement>()
        JsonHelper.putObject(o, "server", JsonObject(serverJson))
        this.serverInfo.writeJson(serverJson)
        if (isAutoDetected()) {
            JsonHelper.putString(o, "auto", "true")
        }
        // Throws on the "null" string, which setLandscapeId normally keeps out.
        if (getLandscapeId() == "null") {
            throw IllegalStateException("myLandscapeId is null string")
        }
        JsonHelper.putString(o, "name", this._name)
        JsonHelper.putString(o, "landscape", getLandscapeId())
        JsonHelper.putString(o, "currentProviderId", this.currentProviderId)
        JsonHelper.putString(o, "forecastProviderId", this.forecastProviderId)
        JsonHelper.putString(o, "seasonId", getSeasonId())
        JsonHelper.putBoolean(o, "demo", isDemo(), false)
        val station = this.getStationInfo()
        if (station != null) {
            val stationJson = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(o, "station", JsonObject(stationJson))
            station.writeJson(stationJson)
        }
    }


    companion object {
        const val CRIMEA_ID = "703883"
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5

        const val SEVASTOPOL_REGION_ID = "694422"

    }

    val trafficSide: Int by lazy {
        assertThread()
        val id = LocationIds.stripPrefix(this.countryId)
        // 1 in a left-hand traffic country, else 2
        if (setOf(*LocationConstantsKt.getLEFT_HAND_TRAFFIC_COUNTRIES()).contains(id)) 1 else 2
    }

    /**
     * Created on first use by isDaylight or isNightAtGmt and reused by both.
     */
    private val sunMoonStateComputer: SunPositionCalc by lazy {
        assertThread()
        SunPositionCalc()
    }

}
