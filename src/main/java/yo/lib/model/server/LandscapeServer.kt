/*
 * Holds the landscape server's settings and builds and reads its landscape URLs, all of the form
 * url, then /l/, then the short id.
 */
package yo.lib.model.server

import rs.lib.mp.url.UrlParams

/** Where the landscapes of the landscape server are found. */
object LandscapeServer {
    /** Parameters every landscape request carries. */
    @JvmField
    var defaultParams: UrlParams = UrlParams()

    /** The landscape server, set when the servers are configured. */
    @JvmField
    var url: String = "http://landscape.weatherapp.example"

    /** The id of a server photo landscape: its URL. */
    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String?): String = "$url/l/$shortId"

    /** A landscape page of the server, by http or https. */
    @JvmStatic
    fun isLandscapeUrl(uri: String?): Boolean {
        if (uri == null) return false
        // The host is url without its scheme, so a url stored with either scheme matches links of
        // both.
        val host = url.substringAfter("://")
        return uri.startsWith("http://$host/l/") || uri.startsWith("https://$host/l/")
    }

    /** The landscape API (LandscapeWebService) when the server setting points elsewhere; null keeps the client's own. */
    @JvmField
    var apiUrl: String? = null

    /** The short id of a server landscape: the part of its URL after "/l/". */
    @JvmStatic
    fun getShortId(id: String): String = id.substringAfter("/l/").trimEnd('/')

    /** The local file of the landscape server's downloads under this name, in the app's files dir. */
    @JvmStatic
    fun resolveFile(name: String): java.io.File = java.io.File(yo.host.App.get().context.filesDir, name)
}
