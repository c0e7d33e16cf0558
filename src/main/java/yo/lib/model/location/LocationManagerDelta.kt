/*
 * Plain mutable flags, all false at first, exposed as fields through @JvmField.
 */
package yo.lib.model.location

/** What changed in the LocationManager since its last change event. */
class LocationManagerDelta {
    @JvmField
    var all = false

    @JvmField
    var home = false

    @JvmField
    var lastGeoLocation = false

    @JvmField
    var recents = false

    @JvmField
    var selection = false
}
