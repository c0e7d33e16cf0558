/*
 * Wraps another CapabilitiesAdapter. load answers from a per-key cache while the entry is younger
 * than MAX_AGE_MS, otherwise it asks the wrapped adapter and caches only data that isValid
 * accepts. Passing null to the base is fine here, because load is overridden and the base download
 * is never used.
 */
package core.radar.map.capabilities

import core.radar.map.tiles.LocationCategory
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException

/**
 * Keeps the capabilities of each region and api for a few minutes and passes on only valid ones:
 * frames present, in time order, and a tile URL.
 */
class CachingValidationCapabilitiesAdapter(private val adapter: CapabilitiesAdapter) : CapabilitiesAdapter(null) {
    private class Entry(val data: CapabilitiesData, val time: Long)

    private val cache = HashMap<String, Entry>()

    override fun load(category: LocationCategory, api: Int, callback: (CapabilitiesData?, Exception?) -> Unit) {
        /**
         * Key is the category value and api joined by a slash, so each pair is cached apart.
         */
        val key = "${category.value}/$api"
        val entry = cache[key]
        if (entry != null && System.currentTimeMillis() - entry.time < MAX_AGE_MS) {
            // A cache hit calls back at once on the calling thread, not through a post.
            callback(entry.data, null)
            return
        }
        adapter.load(category, api) { data, error ->
            when {
                data == null -> callback(null, error)
                // Invalid data is neither cached nor passed on; the callback gets an IOException
                // instead.
                !isValid(data) -> callback(null, IOException("invalid radar capabilities"))
                else -> {
                    // The age counts from when the answer arrived. MAX_AGE_MS is 300,000 ms, five
                    // minutes.
                    cache[key] = Entry(data, System.currentTimeMillis())
                    callback(data, null)
                }
            }
        }
    }

    companion object {
        const val MAX_AGE_MS = 5 * 60 * 1000L

        @JvmStatic
        fun isValid(data: CapabilitiesData): Boolean {
            val frames = data.frames ?: return false
            // Times must strictly increase: 1, 2, 3 passes and 1, 1 fails. A single frame passes,
            // because zipWithNext yields no pairs.
            return frames.isNotEmpty() && data.tileUrl != null && frames.zipWithNext().all { (a, b) -> a.time < b.time }
        }
    }
}
