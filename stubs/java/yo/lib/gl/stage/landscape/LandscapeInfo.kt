/*
 * Stand-in for the landscape engine's landscape info (the stage engine is not rebuilt): what the
 * location model reads and sets on a landscape, kept in memory.
 */
package yo.lib.gl.stage.landscape

class LandscapeInfo(val id: String) {
    var isNew = false
    var isNotified = true
    var isRedownloadPending = false
    /** The landscape's manifest, once LandscapeManifestLoadTask has read it. */
    lateinit var manifest: LandscapeManifest

    /** The landscape's file on the device, for a landscape kept in a file. */
    var localPath: String? = null

    /** Built into the app (see the companion's isNative). */
    val isNative: Boolean get() = isNative(id)

    fun hasManifest(): Boolean = ::manifest.isInitialized

    /** Takes the changes in; the engine would announce them. */
    fun apply() {
    }

    companion object {
        /** A landscape the server holds (its id is a URL) rather than one shipped with the app. */
        @JvmStatic
        fun isRemote(id: String): Boolean = id.startsWith("http:") || id.startsWith("https:")
        /** A landscape read through a content provider. */
        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content:")

        /** A landscape file on the device. */
        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && (id.startsWith("file:") || id.startsWith("/"))

        /** One form of an id: a remote address without its scheme's "s" or a trailing slash. */
        @JvmStatic
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            return id.trim().replaceFirst("https://", "http://").trimEnd('/')
        }

        /** A landscape built into the app: its id is a name, neither a URL nor a path. */
        @JvmStatic
        fun isNative(id: String?): Boolean = id != null && !id.contains("/")
    }
}

/** The name a landscape's manifest gives it, and its type ("picture" for a photo landscape). */
class LandscapeManifest(val name: String?) {
    var type: String? = null
}
