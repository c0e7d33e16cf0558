/*
 * Holds the parameters of one location server request. The coordinates start as NaN, and toString
 * lists every field for logs.
 */
package yo.lib.model.location

/** What to ask the location server: a place by id ("auto" for the caller's own place), or by coordinates. */
class ServerLocationInfoRequest(@JvmField val id: String?) {
    @JvmField
    var latitude = Double.NaN
    @JvmField
    var longitude = Double.NaN
    @JvmField
    var isBackground = false
    @JvmField
    var isForceUpdate = false
    /** The client item that asks, sent as "citem". */
    @JvmField
    var clientItem: String? = null

    /**
     * Both coordinates must be set; a single one counts as none.
     */
    fun haveCoordinates(): Boolean = !latitude.isNaN() && !longitude.isNaN()

    override fun toString(): String =
        "id=$id, latitude=$latitude, longitude=$longitude, background=$isBackground, forceUpdate=$isForceUpdate, clientItem=$clientItem"
}
