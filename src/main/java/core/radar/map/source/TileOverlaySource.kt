/*
 * Capabilities come unchanged from the given adapter. Tile images are fetched with the shared
 * OkHttp client and decoded to a Bitmap. Every tile outcome reaches the callback through
 * Threads.get().post, null for a bad URL, a network failure, a non-2xx response or bytes that do
 * not decode.
 */
package core.radar.map.source

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.radar.map.capabilities.CapabilitiesAdapter
import core.radar.map.tiles.LocationCategory
import core.radar.map.tiles.Tile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.Threads
import rs.lib.mp.network.HttpClientProvider
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException

/** Where the overlay's capabilities and tile images come from; answers on the main thread. */
class TileOverlaySource(private val adapter: CapabilitiesAdapter, @JvmField val applyTransparency: Boolean) {

    fun loadCapabilities(category: LocationCategory, api: Int, callback: (CapabilitiesData?, Exception?) -> Unit) =
        adapter.load(category, api, callback)

    /**
     * Each placeholder is replaced wherever it appears, and absent ones are skipped. Example:
     * "…/{time}/{z}/{x}/{y}.png" with time 1000 and tile 3/4/2 gives "…/1000/3/4/2.png".
     */
    fun tileUrl(template: String, tile: Tile): String = template.replace("{time}", tile.frame.time.toString())
        .replace("{z}", tile.z.toString()).replace("{x}", tile.x.toString()).replace("{y}", tile.y.toString())

    /** The tile's image, null when it could not be had. */
    fun loadTile(url: String, callback: (Bitmap?) -> Unit) {
        val request = try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL.
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            Threads.get().post(Runnable { callback(null) })
            return
        }
        HttpClientProvider.get().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Threads.get().post(Runnable { callback(null) })
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A non-success status yields no bytes.
                val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null }
                // Decoding runs on OkHttp's thread. decodeByteArray returns null for data it
                // cannot decode.
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                Threads.get().post(Runnable { callback(bitmap) })
            }
        })
    }
}
