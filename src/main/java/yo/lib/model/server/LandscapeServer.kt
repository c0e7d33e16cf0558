package yo.lib.model.server

/** Where the landscapes of the landscape server are found. */
object LandscapeServer {
    /** The landscape server, set when the servers are configured. */
    @JvmField
    var url: String = "http://landscape.weather-site.example"

    /** The id of a server photo landscape: its URL. */
    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String?): String = "$url/l/$shortId"
}
