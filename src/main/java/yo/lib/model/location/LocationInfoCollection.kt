/*
 * Keeps one process-wide registry of LocationInfo, keyed by id without prefix; geti() creates it
 * lazily and init seeds it with a bundled location. Lookups strip the prefix with
 * LocationIds.stripPrefix, while put strips only a leading "gn:". Adding and removing infos
 * dispatch onInfoAdded and onInfoRemoved, and apply() dispatches a plain change event. Thread
 * checks run only once mainThreadProtectionEnabled is set, and it is false at construction.
 */
package yo.lib.model.location

import app.weather.ids.LocationIds
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.util.TextUtil

/**
 * Solves LocationInfo sharing.
 */
class LocationInfoCollection {

	/**
	 * While false, which is the default, assertThread skips every check.
	 */
	var mainThreadProtectionEnabled: Boolean = false

	var onChange = EventDispatcher<Event>()
	@JvmField
	var onInfoAdded = EventDispatcher<LocationInfo>()
	@JvmField
	var onInfoRemoved = EventDispatcher<LocationInfo>()

	private val mapStorage = mutableMapOf<String, LocationInfo>()

	val map: MutableMap<String, LocationInfo>
		get() {
			assertThread()
			return mapStorage
		}

	fun cloneCollectedIds(): Set<String> {
		assertThread()
		val set = HashSet<String>()
		for (fullKey in map.keys) {
			set.add(LocationIds.normalizeId(fullKey))
		}
		return set
	}

	/**
	 * Throws IllegalStateException when no info is stored under the stripped id.
	 */
	operator fun get(id: String): LocationInfo = checkNotNull(getOrNull(id))

	fun getOrNull(id: String?): LocationInfo? {
		assertThread()
		if (id == null) return null
		return map[LocationIds.stripPrefix(id)]
	}

	fun apply() {
		assertThread()
		onChange.dispatch(Event(Event.CHANGE))
	}

	private fun assertThread() {
		if (!mainThreadProtectionEnabled) return
		Threads.controller().checkThread()
	}

	fun put(info: LocationInfo?) {
		assertThread()
		checkNotNull(info) { "info is null" }
		val serverInfo = info.serverInfo
		var keyId = info.id
		// Only a leading "gn:" is removed here, while lookups use LocationIds.stripPrefix; the two
		// must give the same key for a stored info to be found again.
		if (keyId.indexOf("gn:") == 0) {
			keyId = keyId.substring(3)
		}
		// A district can be added only after its city is in the collection; otherwise the ids go
		// to the error reporter, error() throws and nothing is stored.
		if (serverInfo.isDistrict) {
			val cityId = LocationIds.normalizeNullableId(serverInfo.cityId)
			if (geti().getOrNull(cityId) == null) {
				ErrorReporter.instance.setValue("locationId", info.id)
				ErrorReporter.instance.setValue("cityId", cityId)
				error("cityInfo missing")
			}
		}
		// An existing entry with the same key is replaced, and onInfoAdded still fires.
		map.put(keyId, info)
		onInfoAdded.dispatch(info)
	}

	fun remove(info: LocationInfo) {
		assertThread()
		val id = checkNotNull(info.id)
		// The removal event fires only when an entry was actually removed.
		val removed = map.remove(LocationIds.stripPrefix(id)) != null
		val success: String = removed.toString()
		AppLog.debug("LocationInfoCollection", "remove ${info.id} success " + success)
		if (!removed) return
		onInfoRemoved.dispatch(info)
	}

	fun remove(id: String) {
		assertThread()
		// Unlike remove(info), this overload dispatches no event.
		map.remove(LocationIds.stripPrefix(id))
	}

	override fun toString(): String {
		assertThread()
		val b = StringBuffer()
		// Iterates the singleton returned by geti() rather than this instance.
		for (e in geti().map.entries) {
			val id = LocationIds.normalizeId(e.key)
			val info = e.value
			var s = "\n    ${id}, ${info.name}\n    " + TextUtil.instance.shorten(info.toString()) + "\n\n\n    "
			s = s.trimIndent()
			b.append(s)
		}
		return b.toString()
	}

	init {
		assertThread()
		// A second construction is only logged; the new object is still built and seeded.
		if (ourInstance != null) AppLog.error("LocationInfoCollection() called for the second time")

		// bundled Oxford location data
		val s = """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""
		val json: JsonObject = JsonHelper.parseJson(s).jsonObject
		val info = LocationInfo(null)
		// If the bundled data cannot be read, construction fails.
		if (!info.readJson(json)) throw RuntimeException("oxford data are broken")
		put(info)
	}

	companion object {
		private var ourInstance: LocationInfoCollection? = null

		@JvmStatic
		fun geti(): LocationInfoCollection {
			// Created on the first call and cached; every later call returns the same instance
			// after the optional thread check.
			var fineCollection = ourInstance
			if (fineCollection == null) {
				fineCollection = LocationInfoCollection()
				ourInstance = fineCollection
			}
			fineCollection.assertThread()
			return fineCollection
		}
	}
}
