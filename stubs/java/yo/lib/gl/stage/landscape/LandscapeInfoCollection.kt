/*
 * Stand-in for the landscape engine's collection of landscape infos, by id, in memory.
 */
package yo.lib.gl.stage.landscape

class LandscapeInfoCollection {
    private val map = LinkedHashMap<String, LandscapeInfo>()
    /** Fires when changes are applied. */
    val onChange = rs.lib.mp.event.Signal<rs.lib.mp.event.Event>()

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
