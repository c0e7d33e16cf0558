/*
 * Models one selectable location. select() resolves a requested id through the location manager
 * and the shared info collection and takes sealed snapshots of the main and city info. On the main
 * controller it then installs new LocationInfo objects and fires one change. Changes are collected
 * in a lazily created LocationDelta, which the info, weather and selection paths mark and apply()
 * dispatches once and clears. Most getters check this location's own thread controller, while the
 * main-id and main-info members check the global controller from Threads.instance. dispose()
 * detaches weather listeners directly and main-side listeners through runInMain.
 */
package yo.lib.model.location

import app.weather.ids.LocationIds
import rs.lib.mp.Callback
import rs.lib.mp.ErrorReporter
import rs.lib.mp.GeoSupport
import rs.lib.mp.astro.SunPositionCalc
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.Threads
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.location.weather.LocationWeatherDelta

class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    /**
     * Each location gets its own controller from Threads.create(); a null result fails
     * construction at once.
     */
    val threadController: ThreadController = Threads.create() ?: throw NullPointerException("threadController is null")
    @JvmField
    val weather: LocationWeather = LocationWeather(this)
    var cityInfo: LocationInfo? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set
    var info: LocationInfo? = null
        get() {
            threadController.checkThread()
            return field
        }
        internal set
    var isDisposed: Boolean = false
    /**
     * Pending change set; null means there is nothing to dispatch. The delta getter creates it and
     * apply() clears it.
     */
    private var myDelta: LocationDelta? = null
    /**
     * Filled from the geo location info during select; seasonId prefers it over info's season only
     * while isGeoLocation is true.
     */
    internal var geoLocationSeasonId: String? = null
    var isGeoLocation: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        internal set
    /**
     * Whether the main "#home" location is resolved via geo location.
     */
    var isMainGeoLocation: Boolean = false
        get() {
            Threads.instance.controller().checkThread()
            return field
        }
        internal set
    var isStubLocation: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        internal set
    /**
     * change event dispatcher.
     */
    @JvmField
    val onChange: EventDispatcher<Event> = EventDispatcher<Event>()
    @JvmField
    val name: String = clientItem
    var id: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set
    var resolvedId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        internal set
    var mainId: String? = null
        /**
         * Rejects null and ids that are empty after stripPrefix; since select assigns this first,
         * a bad id throws before any other state changes.
         */
        private set(value) {
            checkNotNull(value)
            require(LocationIds.stripPrefix(value) != "")
            field = value
        }
        get() {
            Threads.instance.controller().checkThread()
            return field
        }
    /**
     * Records whether onLocationManagerChange is registered, so select adds or removes it only on
     * a change of state and dispose removes it only when it was added.
     */
    private var myIsListeningHomeChange: Boolean = false
    var mainInfo: LocationInfo? = null
        get() {
            Threads.instance.controller().checkThread()
            return field
        }
        internal set

    internal val onMainInfoChange: EventListener<Event> = MainInfoChangeListener(this)

    private val onLocationManagerChange: EventListener<Event> = LocationManagerChangeListener(this)

    /**
     * Marks info as changed and dispatches at once through apply().
     */
    internal fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    val mainResolvedId: String?
        get() {
            Threads.instance.controller().checkThread()
            return mainInfo?.id
        }

    /**
     * Every caller that sets delta flags shares this one instance until apply() hands it to
     * listeners.
     */
    val delta: LocationDelta
        get() {
            var locationDelta = myDelta
            if (locationDelta != null) return locationDelta
            locationDelta = LocationDelta()
            myDelta = locationDelta
            return locationDelta
        }

    /**
     * Built once on first use and reused; isNightAtGmt sets a new time on it for each call.
     */
    val sunMoonStateComputer: SunPositionCalc by lazy { createSunMoonStateComputer() }

    private val onWeatherChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            threadController.checkThread()
            val delta = (event as DeltaEvent).delta as LocationWeatherDelta
            var weatherDelta = delta
            // If a weather delta is still pending, the two are not merged; the pending one is
            // replaced by a single delta flagged all, so listeners reload everything.
            if (this@Location.delta.weather != null) {
                weatherDelta = LocationWeatherDelta()
                weatherDelta.all = true
            }
            this@Location.delta.weather = weatherDelta
            apply()
        }
    }

    public fun apply() {
        threadController.checkThread()
        if (myDelta == null) return
        val e = DeltaEvent(Event.create(), myDelta)

        // Cleared before dispatch, so listeners that mark new changes start a fresh delta rather
        // than altering the one being delivered.
        myDelta = null
        onChange.dispatch(e)
    }


    val seasonId: String?
        get() {
            threadController.checkThread()
            if (isGeoLocation && geoLocationSeasonId != null) return geoLocationSeasonId
            return info?.getSeasonId()
        }

    fun isHome(): Boolean {
        // Compares the selected id, not mainId; before the first selection id is null and this
        // returns false.
        return "#home" == id
    }

    public fun isNightAtGmt(time: Long): Boolean {
        threadController.checkThread()
        val locationInfo = this.info
        // With no info or no earth position the location counts as day (false).
        val position = locationInfo?.getEarthPosition() ?: return false
        val computer: SunPositionCalc = sunMoonStateComputer
        computer.setTimeGmt(time)
        val state = computer.compute(position)
        // Only a negative sun altitude counts as night; an altitude of exactly 0 counts as day.
        return (if (state.altitude < 0) true else false)
    }

    /**
     * Turns off the location.
     */
    fun dispose() {
        threadController.checkThread()
        // Set first so that a select runnable still queued on the main controller sees it and only
        // runs its callback.
        isDisposed = true
        weather.onChange.removeListener(onWeatherChange)
        weather.dispose()
        // These listeners were attached by select on the main side, so their removal is posted
        // through runInMain instead of being done on this location's thread.
        Threads.instance.controller().runInMain {
            mainInfo?.onChange?.removeListener(onMainInfoChange)
            if (myIsListeningHomeChange) {
                locationManager.onChange.removeListener(onLocationManagerChange)
            }
        }
    }

    /**
     * Sets the given landscape for the main city location, or for the geo location
     * when the main location is geo-resolved and uses the global landscape.
     */
    public fun mainSelectLandscape(landscapeId: String) {
        Threads.instance.controller().checkThread()
        // Throws if mainId does not resolve to a city id.
        val cityId = checkNotNull(locationManager.resolveCityId(mainId))
        val info = LocationInfoCollection.geti().get(cityId)
        // A geo-resolved home whose city uses "#global" stores the landscape on the geo location
        // info and keeps the city at "#global"; otherwise the city's own landscape is set. Both
        // branches return early when the value is already equal, which skips apply and invalidate.
        if (isMainGeoLocation && "#global" == info.findLandscapeId()) {
            val geoInfo = locationManager.geoLocationInfo
            if (geoInfo.landscape == landscapeId) return
            info.setLandscapeId("#global")
            geoInfo.landscape = landscapeId
        } else {
            if (info.getLandscapeId() == landscapeId) return
            info.setLandscapeId(landscapeId)
        }
        // Commits the info change first, then invalidates and applies the manager so its listeners
        // see the new landscape.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    public fun select(locationId: String) {
        select(locationId, SelectCallback())
    }

    /**
     * Switches current locationId to the given locationId.
     */
    public fun select(locationId: String, callback: Callback) {
        Threads.instance.controller().checkThread()
        // Assigning mainId validates the normalized id before it is resolved.
        this.mainId = LocationIds.normalizeId(locationId)
        val resolvedId = locationManager.resolveId(mainId)
        if (resolvedId == null) {
            throw RuntimeException("resolvedId is null")
        }

        val mainInfo = LocationInfoCollection.geti().getOrNull(resolvedId)
        if (mainInfo == null) {
            ErrorReporter.instance.setValue("resolvedId", resolvedId)
            throw IllegalStateException("LocationInfo is null")
        }
        val isHomeMainResolution = "#home" == mainId
        // Geo resolution needs all three: a "#home" main id, geo location enabled in the manager,
        // and geo support available.
        val isMainGeoLocation = isHomeMainResolution && locationManager.isGeoLocationEnabled && GeoSupport.instance.isAvailable()
        this.isMainGeoLocation = isMainGeoLocation

        // The location counts as a stub whenever the manager has no fixed home id.
        val isStubLocation = (locationManager.fixedHomeId == null)
        val geoLocationSeasonId: String? = locationManager.geoLocationInfo.seasonId

        // kotlin.error throws IllegalStateException, so incomplete info aborts select here even
        // though the message says "skipped".
        if (!mainInfo.isComplete()) {
            kotlin.error("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }
        // The listener moves from the previous mainInfo to the new one, so only the current main
        // info is observed.
        this.mainInfo?.onChange?.removeListener(onMainInfoChange)
        this.mainInfo = mainInfo
        this.mainInfo?.onChange?.addListener(onMainInfoChange)

        // Uses the raw locationId, not the normalized mainId, to decide whether manager changes
        // are followed.
        val keepListen = "#home" == locationId
        if (myIsListeningHomeChange != keepListen) {
            myIsListeningHomeChange = keepListen
            if (keepListen) {
                locationManager.onChange.addListener(onLocationManagerChange)
            } else {
                locationManager.onChange.removeListener(onLocationManagerChange)
            }
        }

        val cityLocationId = locationManager.resolveCityId(locationId)
        val cityInfo = LocationInfoCollection.geti().getOrNull(cityLocationId)
        // A separate city snapshot exists only when the city info differs from the main info;
        // otherwise cityInfo ends up equal to info.
        val provisionalCityInfo = if (cityInfo != null && mainInfo != cityInfo) {
            // Off the main thread a copy is taken instead of the shared collection object; on the
            // main thread the shared instance is used directly. In both cases it is then sealed.
            if (!threadController.isMainThread()) {
                cityInfo.copy()
            } else {
                cityInfo
            }
        } else null
        provisionalCityInfo?.seal()

        val provisionalInfo = if (!threadController.isMainThread()) {
            mainInfo.copy()
        } else {
            mainInfo
        }
        provisionalInfo.seal()

        // The runnable uses only values captured above; all observable state is assigned inside
        // it.
        threadController.runInMain {
            if (isDisposed) {
                callback.run()
                return@runInMain
            }
            // Selecting the current id again only runs the callback, with no change event.
            if (id == locationId) {
                // already on this location
                callback.run()
                return@runInMain
            }
            id = locationId
            this.resolvedId = resolvedId

            // info is null only before the first completed selection, so the weather listener is
            // added once.
            if (info == null) {
                // first selection, start listening to weather changes
                weather.onChange.addListener(onWeatherChange)
            }
            // New LocationInfo objects receive the snapshot content through setContent, so info
            // and cityInfo are this location's own objects.
            val info = LocationInfo(ServerLocationInfo())
            info.setContent(provisionalInfo)
            this.info = info
            this.cityInfo = this.info
            if (provisionalCityInfo != null) {
                val cityInfo = LocationInfo(ServerLocationInfo())
                cityInfo.setContent(provisionalCityInfo)
                this.cityInfo = cityInfo
            }
            this.isGeoLocation = isMainGeoLocation
            this.isStubLocation = isStubLocation
            this.geoLocationSeasonId = geoLocationSeasonId
            // all and switched mark a full location switch; apply() dispatches them once, and then
            // the callback runs.
            delta.all = true
            delta.switched = true
            apply()
            callback.run()
        }

        // Called right after the runnable is posted, which may be before the runnable has
        // executed.
        weather.locationSelected()
    }

    /** Loads the current weather and the forecast now, as a user's request. */
    fun forceWeatherLoad() {
        // Both current weather and forecast are loaded with the flag set to true.
        weather.current.loadWeather(true)
        weather.forecast.loadWeather(true)
    }
}
