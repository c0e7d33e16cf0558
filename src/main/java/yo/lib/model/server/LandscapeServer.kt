package yo.lib.model.server

import rs.lib.mp.url.UrlParams

/** Where the landscapes of the landscape server are found. */
object LandscapeServer {
    /** Parameters every landscape request carries. */
    @JvmField
    var defaultParams: UrlParams = UrlParams()

    /** The landscape server, set when the servers are configured. */
    @JvmField
    var url: String = "http://landscape.weather-site.example"

    /** The id of a server photo landscape: its URL. */
    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String?): String = "$url/l/$shortId"

    /** The landscape API (LandscapeWebService) when the server setting points elsewhere; null keeps the client's own. */
    @JvmField
    var apiUrl: String? = null
}
