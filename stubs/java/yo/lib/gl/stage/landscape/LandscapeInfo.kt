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
    var manifest: LandscapeManifest? = null

    fun hasManifest(): Boolean = manifest != null

    /** Takes the changes in; the engine would announce them. */
    fun apply() {
    }

    companion object {
        /** A landscape the server holds (its id is a URL) rather than one shipped with the app. */
        @JvmStatic
        fun isRemote(id: String): Boolean = id.startsWith("http:") || id.startsWith("https:")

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

/** The name a landscape's manifest gives it. */
class LandscapeManifest(val name: String)
