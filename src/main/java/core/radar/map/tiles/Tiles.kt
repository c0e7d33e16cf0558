/*
 * Holds radar map data: a Tile ties a TimeFrame to a zoom and tile x, y, fixes its geographic
 * bounds from them at construction, and carries the load state, bitmap and retry count that other
 * code updates. Region strings map back to categories with a fallback. Nothing here loads or
 * draws.
 */
package core.radar.map.tiles

import android.graphics.Bitmap
import core.radar.map.MapProjection
import core.radar.map.geo.LatLngBounds
import core.radar.map.tiles.state.TileState

/** A moment of the radar loop: its GMT time in ms, whether it is the newest observation (live) and the one nearest to now (current). */
class TimeFrame(val time: Long, @JvmField val isLive: Boolean, @JvmField val isCurrent: Boolean)

enum class RadarType { FORECA_RADAR, NWS_RADAR }

/** The radar's regions; the value travels as the extra_loc_cat of the radar screen. */
enum class LocationCategory(val value: String) {
    UNITED_STATES("us"), EU("eu"), JAPAN("japan"), AUSTRALIA("australia"), OTHER("other")
}

object LocationCategories {
    /**
     * A null or unknown string, e.g. "ca", gives OTHER instead of failing.
     */
    @JvmStatic
    fun fromValue(value: String?): LocationCategory = LocationCategory.values().firstOrNull { it.value == value } ?: LocationCategory.OTHER
}

/** How tiles are drawn: their alpha, the fill of a tile that failed, a border colour (0: none). */
class TileStyle(@JvmField val alpha: Float, @JvmField val errorColor: Int, @JvmField val borderColor: Int)

/** One radar image: a frame's tile (x, y) at zoom z. */
class Tile(val frame: TimeFrame, val z: Int, val x: Int, val y: Int) {
    val bounds: LatLngBounds = MapProjection.tileBounds(z, x, y)
    var state = TileState.STATE_LOADING
    var bitmap: Bitmap? = null
    var autoRetries = 0
}
