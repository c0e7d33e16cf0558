/*
 * Converts between latitude/longitude and screen pixels for the current camera and view size, and
 * maps bounds to tile index ranges. A coordinate first becomes a world fraction 0..1 through
 * worldX and worldY. Scaled by worldSize(zoom), that fraction becomes pixels from the center, then
 * half the view size is added. fromScreenLocation inverts toScreenLocation. tileBounds and
 * tileRange use the same fractions at whole zooms.
 */
package core.radar.map

import core.radar.map.geo.LatLng
import core.radar.map.geo.LatLngBounds
import core.radar.map.geo.ScreenPoint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Web Mercator projection of a map view: the camera (center, zoom) and the view size in pixels.
 * The world is 256 * 2^zoom pixels wide; tile (x, y) at zoom z covers 256 of them each way.
 */
class MapProjection {
    var center = LatLng(0.0, 0.0)
    var zoom = 0f
    var width = 0
    var height = 0

    fun toScreenLocation(p: LatLng): ScreenPoint {
        // Example: at zoom 1 the world is 512 px wide, so a point 90° east of the center on the
        // equator lies 0.25 * 512 = 128 px right of the view's middle.
        val scale = worldSize(zoom.toDouble())
        return ScreenPoint(
            ((worldX(p.longitude) - worldX(center.longitude)) * scale + width / 2.0).toFloat(),
            ((worldY(p.latitude) - worldY(center.latitude)) * scale + height / 2.0).toFloat())
    }

    fun fromScreenLocation(p: ScreenPoint): LatLng {
        val scale = worldSize(zoom.toDouble())
        // The longitude is not wrapped, so a point far to the side can give a value beyond ±180.
        return LatLng(latitude((p.y - height / 2.0) / scale + worldY(center.latitude)),
            (p.x - width / 2.0) / scale * 360 + center.longitude)
    }

    fun getVisibleBounds(): LatLngBounds {
        val nw = fromScreenLocation(ScreenPoint(0f, 0f))
        val se = fromScreenLocation(ScreenPoint(width.toFloat(), height.toFloat()))
        // nw is the view's top-left and se its bottom-right. So southwest takes se's latitude and
        // nw's longitude.
        return LatLngBounds(LatLng(se.latitude, nw.longitude), LatLng(nw.latitude, se.longitude))
    }

    companion object {
        const val TILE_SIZE = 256

        /**
         * Example: zoom 0 gives 256 and zoom 3 gives 2048. Fractional zooms scale smoothly.
         */
        @JvmStatic
        fun worldSize(zoom: Double): Double = TILE_SIZE * 2.0.pow(zoom)

        /** 0..1 from the west edge. */
        @JvmStatic
        fun worldX(lon: Double): Double = (lon + 180) / 360

        /** 0..1 from the north edge. */
        @JvmStatic
        fun worldY(lat: Double): Double {
            // The clamp keeps tan and ln finite near the poles.
            val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
            // Example: latitude 0 gives ln(1) = 0, so worldY is 0.5. Values grow southward.
            return (1 - ln(tan(r) + 1 / kotlin.math.cos(r)) / PI) / 2
        }

        /**
         * Inverse of worldY. Example: 0.5 gives exp(0) = 1 and atan(1) = π/4, so 2·π/4 − π/2 = 0.
         */
        @JvmStatic
        fun latitude(worldY: Double): Double = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * worldY))) - PI / 2)

        /** The bounds of tile (x, y) at zoom z. */
        @JvmStatic
        fun tileBounds(z: Int, x: Int, y: Int): LatLngBounds {
            val n = 2.0.pow(z)
            // Example: z 1, x 0, y 0 spans latitude(0.5) = 0 to latitude(0) and longitude −180 to
            // 0, the north-west quarter.
            return LatLngBounds(LatLng(latitude((y + 1) / n), x / n * 360 - 180), LatLng(latitude(y / n), (x + 1) / n * 360 - 180))
        }

        /** The tiles [x0, x1] x [y0, y1] at zoom z that the bounds touch. */
        @JvmStatic
        fun tileRange(bounds: LatLngBounds, z: Int): IntArray {
            // Tiles per axis; z must stay below 31 for the shift.
            val n = 1 shl z
            // Truncates to a tile index, then clamps. An east edge at 180° gives fraction 1 and
            // index n, which is clamped to n−1.
            fun clamp(v: Double) = (v * n).toInt().coerceIn(0, n - 1)
            // y0 comes from the north edge, because worldY grows southward. The whole world at z 2
            // gives [0, 0, 3, 3].
            return intArrayOf(clamp(worldX(bounds.southwest.longitude)), clamp(worldY(bounds.northeast.latitude)),
                clamp(worldX(bounds.northeast.longitude)), clamp(worldY(bounds.southwest.latitude)))
        }
    }
}
