/*
 * Flags a moment model sets to tell its change listeners which parts changed, plus the location
 * delta behind the change.
 */
package yo.lib.model.location.moment

import yo.lib.model.location.LocationDelta

/** What changed in a MomentModel since its last change event; location is the location delta that caused it, if any. */
class MomentModelDelta {
    @JvmField
    var all = false

    @JvmField
    var moment = false

    @JvmField
    var weather = false

    @JvmField
    var day = false

    @JvmField
    var location: LocationDelta? = null
}
