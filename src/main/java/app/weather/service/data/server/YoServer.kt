/*
 * configure wires YoServer into ServerSettings, and the request code reads those values from
 * there.
 */
package app.weather.service.data.server

import app.weather.server.ServerSettings
import rs.lib.mp.url.UrlParams

/**
 * The app's servers: the weather server (url + "/weather") and the location server, with the
 * parameters that every request carries.
 */
object YoServer {
    @JvmField
    var url: String? = null
    @JvmField
    var clientId: String? = null
    @JvmField
    var protocolVersion = 0
    @JvmField
    val params = UrlParams()
    /** The location server: info and search ("/location" on this server). */
    @JvmField
    var locationServerUrl: String? = null

    @JvmStatic
    fun configure(url: String, clientId: String?) {
        this.url = url
        this.clientId = clientId
        ServerSettings.server.baseUrl = "$url/weather"
        ServerSettings.extraParams = params
    }
}
