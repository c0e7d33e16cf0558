/*
 * Mutable change flags. setServer and setStationInfo only assign the @JvmField fields, which Java
 * callers can also set directly.
 */
package yo.lib.model.location

/** What changed in a LocationInfo (or GeoLocationInfo) since its last change event. */
class LocationInfoDelta {
    @JvmField
    var all = false

    @JvmField
    var server = false

    @JvmField
    var stationInfo = false

    fun setServer(value: Boolean) {
        server = value
    }

    fun setStationInfo(value: Boolean) {
        stationInfo = value
    }
}
