/*
 * Both helpers read YoServer each time they are called, so locationServerUrl and params must be
 * set first. createUrlBuilder() followed by appendUrlCommon() with params a=1 and a flag b gives
 * "…/location?request=info&a=1&b". With no params, appendUrlCommon() returns "".
 */
package app.weather.shared.model.main

import app.weather.service.data.server.YoServer

/** The location server's URLs. */
object YoModel {
    const val DOWNLOAD_LOCATION_INFO_VERSION = 2
    @JvmField
    var BUILD_DEBUG = false

    /** A location info request's URL up to its first parameter; callers append "&name=value". */
    @JvmStatic
    fun createUrlBuilder(): StringBuilder = StringBuilder(YoServer.locationServerUrl + "/location?request=info")

    /** The parameters every request carries, each as "&name=value" ("&name" for a flag). */
    @JvmStatic
    fun appendUrlCommon(): String = YoServer.params.entries.joinToString("") { (k, v) -> if (v == null) "&$k" else "&$k=$v" }
}
