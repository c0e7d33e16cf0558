/*
 * Stand-in for the landscape engine's collection of landscape infos, by id, in memory; it starts
 * with the native landscapes' infos and their manifests.
 */
package yo.lib.gl.stage.landscape

class LandscapeInfoCollection {
    private val map = LinkedHashMap<String, LandscapeInfo>()
    /** Fires when changes are applied. */
    val onChange = rs.lib.mp.event.Signal<rs.lib.mp.event.Event>()

    init {
        // The engine has the native landscapes from the manifests it bundles; each is named by its id's last part.
        for (id in yo.host.RandomLandscapeController.LANDSCAPES) {
            put(LandscapeInfo(id).apply { manifest = LandscapeManifest(id.substringAfterLast('.').replaceFirstChar { it.uppercase() }) })
        }
    }

    fun getAll(): List<LandscapeInfo> = ArrayList(map.values)

    operator fun get(id: String): LandscapeInfo? = map[id]

    fun put(info: LandscapeInfo) {
        map[info.id] = info
    }

    fun apply() {
        onChange.dispatch(rs.lib.mp.event.Event(rs.lib.mp.event.Event.CHANGE))
    }

    /** The app's landscape listeners are in place. */
    fun initComplete() {
    }

    companion object {
        private val instance = LandscapeInfoCollection()

        @JvmStatic
        fun geti(): LandscapeInfoCollection = instance
    }
}
