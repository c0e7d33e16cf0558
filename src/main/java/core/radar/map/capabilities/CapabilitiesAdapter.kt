/*
 * load builds the request URL, enqueues it on the shared OkHttp client and parses a successful
 * body with Gson. Every outcome reaches the callback through Threads.get().post. All failures,
 * from a bad URL through network and HTTP errors to a parse error, go through fail, which asks the
 * fallback first.
 */
package core.radar.map.capabilities

import com.google.gson.Gson
import core.radar.map.RadarConfig
import core.radar.map.tiles.LocationCategory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.Threads
import rs.lib.mp.network.HttpClientProvider
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException

/**
 * Downloads the radar capabilities of a region and api version from {url}/capabilities; when the
 * download fails and a fallback is set, the fallback's data stands in. Answers on the main thread.
 */
open class CapabilitiesAdapter(private val url: String?) {
    private var fallback: (() -> CapabilitiesData?)? = null

    /**
     * Replaces any earlier fallback.
     */
    fun setFallback(fallback: () -> CapabilitiesData?) {
        this.fallback = fallback
    }

    open fun load(category: LocationCategory, api: Int, callback: (CapabilitiesData?, Exception?) -> Unit) {
        val request = try {
            // A url that is not a valid http or https URL makes toHttpUrl throw
            // IllegalArgumentException, which is caught below.
            val builder = "$url/capabilities".toHttpUrl().newBuilder()
                .addQueryParameter("category", category.value).addQueryParameter("api", api.toString())
            // network and provider are added only when set and non-empty, giving e.g.
            // "…/capabilities?category=c&api=2&network=n".
            RadarConfig.networkId?.takeIf { it.isNotEmpty() }?.let { builder.addQueryParameter("network", it) }
            RadarConfig.contentProviderId?.takeIf { it.isNotEmpty() }?.let { builder.addQueryParameter("provider", it) }
            Request.Builder().url(builder.build()).build()
        } catch (e: IllegalArgumentException) {
            fail(IOException("bad radar url \"$url\"", e), callback)
            return
        }
        HttpClientProvider.get().newCall(request).enqueue(object : Callback {
            // Runs on OkHttp's thread; fail posts the answer on.
            override fun onFailure(call: Call, e: IOException) = fail(e, callback)

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response. A non-2xx status such as 404 becomes
                    // IOException("HTTP 404").
                    val body = response.use { if (it.isSuccessful) it.body!!.string() else throw IOException("HTTP ${it.code}") }
                    val data = Gson().fromJson(body, CapabilitiesData::class.java)
                    Threads.get().post(Runnable { callback(data, null) })
                } catch (e: Exception) {
                    // Bad status and parse errors both end in fail.
                    fail(e, callback)
                }
            }
        })
    }

    private fun fail(e: Exception, callback: (CapabilitiesData?, Exception?) -> Unit) {
        // The fallback runs on whatever thread fail was called from, OkHttp's for network errors.
        val data = fallback?.invoke()
        // When the fallback gives data, the error is dropped and the callback gets (data, null).
        // Otherwise it gets (null, e).
        Threads.get().post(Runnable { callback(data, if (data == null) e else null) })
    }
}
