/*
 * Describes a weather station attached to a location: its id, display name, optional coordinates
 * and whether it is a personal weather station. Instances are created only by fromJson, which
 * fills them through readJson, or by copy. writeJson emits the id, name and coordinates. Most
 * members are synchronized on the instance, so one station can be read from several threads.
 */
package yo.lib.model.location

import core.lib.base.LocationInfoBase
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.AppLog
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.json.JsonHelper

class StationInfo private constructor() : LocationInfoBase() {
    private var cleanId: String? = null
    @get:Synchronized
    @set:Synchronized
    var name: String? = null
    @get:Synchronized
    var earthPosition: EarthPosition? = null
        private set
    @get:Synchronized
    var id: String? = null
        private set
    @get:Synchronized
    var isPws = false
        private set

    @Synchronized
    private fun setId(id: String, idType: String?) {
        if (this.id != id) {
            this.id = id
            var index = id.indexOf(PWS_PREFIX)
            cleanId = this.id
            if (index != -1) {
                cleanId = id.substring(4)
                isPws = true
            }
            if (TYPE_PWS == idType) {
                isPws = true
                this.id = PWS_PREFIX + this.id
            }
        }
    }

    /**
     * earthPosition is first shared and then replaced by a copy of its own, so the new station
     * does not share the position object.
     */
    fun copy(): StationInfo {
        val info = StationInfo()
        info.id = this.id
        info.name = this.name
        info.earthPosition = this.earthPosition
        info.cleanId = this.cleanId
        info.isPws = this.isPws

        var ep = this.earthPosition
        info.earthPosition = ep?.copy()
        return info
    }

    @Synchronized
    fun getCleanId(): String? {
        return cleanId
    }

    @Synchronized
    fun readJson(p: JsonObject?): Boolean {
        // A null node or a missing id fails, and the missing id case logs the whole node. Missing
        // coordinates still count as success and leave earthPosition unchanged.
        if (p == null) return false

        val idValue = JsonHelper.getString(p, "id")
        if (idValue == null) {
            AppLog.setExtra("json", JsonHelper.toPrettyString(p))
            AppLog.e(IllegalArgumentException("id is null"))
            return false
        }

        setId(idValue, JsonHelper.getString(p, "type"))
        name = JsonHelper.getString(p, "name")

        val lat = JsonHelper.getFloat(p, "latitude")
        val lon = JsonHelper.getFloat(p, "longitude")

        if (lat.isNaN() || lon.isNaN()) return true

        earthPosition = EarthPosition(lat, lon)
        return true
    }

    override fun toString() = "id=$id, name=$name"

    @Synchronized
    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "name", name)

        this.earthPosition?.let {
            JsonHelper.putString(map, "latitude", it.latitude.toString())
            JsonHelper.putString(map, "longitude", it.longitude.toString())
        }
    }

    companion object {
        const val PWS_PREFIX = "pws:"
        const val TYPE_PWS = "pws"

        @JvmStatic
        fun fromJson(p: JsonObject?): StationInfo? {
            val result = StationInfo()
            var isOk = result.readJson(p)
            if (!isOk) return null
            return result
        }
    }
}
