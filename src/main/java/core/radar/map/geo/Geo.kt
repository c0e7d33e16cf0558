/*
 * Value types for the radar map: geographic points, screen points in pixels, markers and lat/lng
 * rectangles. MapBounds maps a rectangle to screen pixels through a MapProjection.
 */
package core.radar.map.geo

import android.graphics.RectF
import core.radar.map.MapProjection

data class LatLng(val latitude: Double, val longitude: Double)

data class ScreenPoint(val x: Float, val y: Float)

/** A marker drawn from a drawable resource at a position. */
data class MarkerOptions(val iconResId: Int, val position: LatLng, val alpha: Float)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * Edges are inclusive. Both axes expect southwest at most northeast.
     */
    fun contains(p: LatLng): Boolean =
        p.latitude in southwest.latitude..northeast.latitude && p.longitude in southwest.longitude..northeast.longitude

    /**
     * Rectangles that only touch at an edge count as intersecting.
     */
    fun intersects(o: LatLngBounds): Boolean =
        o.southwest.latitude <= northeast.latitude && o.northeast.latitude >= southwest.latitude &&
            o.southwest.longitude <= northeast.longitude && o.northeast.longitude >= southwest.longitude
}

class MapBounds {
    companion object {
        /** The screen rectangle that the bounds cover under the projection. */
        fun toScreenRect(projection: MapProjection, bounds: LatLngBounds): RectF {
            // The north-west corner becomes the top-left, because screen y grows southward.
            val nw = projection.toScreenLocation(LatLng(bounds.northeast.latitude, bounds.southwest.longitude))
            val se = projection.toScreenLocation(LatLng(bounds.southwest.latitude, bounds.northeast.longitude))
            return RectF(nw.x, nw.y, se.x, se.y)
        }
    }
}
