/*
 * Shared state is times, index and the tiles map keyed "time/z/x/y". load fetches capabilities,
 * applyCapabilities rebuilds times and clears tiles, requestTiles creates and fetches missing
 * tiles, and showFrame hands the selected frame's tiles at the current zoom to the map. loadId
 * drops a capabilities answer once a newer load has started, and disposed stops late callbacks
 * from touching state. Playback posts step on the main looper every FRAME_MS, advancing index
 * modulo the frame count until pause or dispose removes it.
 */
package core.radar.map.tiles

import android.os.Handler
import android.os.Looper
import core.radar.map.RadarMap
import core.radar.map.geo.LatLng
import core.radar.map.geo.LatLngBounds
import core.radar.map.log.RadarLog
import core.radar.map.source.TileOverlaySource
import core.radar.map.tiles.state.TileState
import rs.lib.mp.event.Signal
import rs.weather.radar.foreca.model.CapabilitiesData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The radar overlay on a map: loads the region's capabilities, builds the time frames from them
 * (the live one from the server, the current one nearest to now), requests the tiles of the
 * visible region for each frame at the map's zoom, shows the selected frame's tiles and steps
 * through the frames while playing.
 */
class TileOverlayController(
    private val map: RadarMap,
    private val category: LocationCategory,
    private val api: Int,
    private val source: TileOverlaySource
) {
    /**
     * enabled makes showFrame draw with altTileStyle instead of tileStyle.
     */
    class DebugOptions {
        @JvmField
        var enabled = false
    }

    /**
     * Carries the new index; only advance fires it, not selectTime.
     */
    @JvmField val onTimeIndexChange = Signal<Int>()
    @JvmField val onAnimationStop = Signal<Any?>()
    @JvmField val onFrameChange = Signal<Any?>()
    @JvmField val onLoadError = Signal<Any?>()
    @JvmField val onLoadStart = Signal<Any?>()
    @JvmField val onLoadFinish = Signal<Any?>()
    @JvmField val onTimesReady = Signal<Any?>()
    @JvmField val debugOptions = DebugOptions()

    private var times: List<TimeFrame> = emptyList()
    private var radarType = RadarType.FORECA_RADAR
    private var tileUrl = ""
    private var tileStyle: TileStyle? = null
    private var altTileStyle: TileStyle? = null
    private var onZoomChanged: ((Float) -> Unit)? = null
    /**
     * Keeps request order. Tiles of other zooms stay until resetTiles or new capabilities clear
     * them; frameTiles filters by zoom.
     */
    private val tiles = LinkedHashMap<String, Tile>()
    /**
     * Counts every fetch, retries included, and is never reset.
     */
    private var requestCount = 0
    private var index = 0
    private var playing = false
    private var loadId = 0
    /**
     * Set once capabilities apply, cleared when the selected frame has no tile still loading, so
     * onLoadFinish fires once per load.
     */
    private var finishPending = false
    private var disposed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One reused Runnable, so removeCallbacks can cancel the pending step.
     */
    private val step = Runnable { advance() }

    fun getTimes(): List<TimeFrame> = times

    fun getRadarType(): RadarType = radarType

    fun getTileCount(): Int = tiles.size

    fun getRequestCount(): Int = requestCount

    fun getSelectedIndex(): Int = index

    fun isPlaying(): Boolean = playing

    fun setTileStyle(style: TileStyle) {
        tileStyle = style
    }

    fun setAltTileStyle(style: TileStyle) {
        altTileStyle = style
    }

    fun setOnZoomChanged(listener: (Float) -> Unit) {
        onZoomChanged = listener
    }

    fun load() {
        // The id is taken before the request, so an answer for an older id is ignored.
        val id = ++loadId
        onLoadStart.dispatch(null)
        source.loadCapabilities(category, api) { data, error ->
            if (disposed || id != loadId) return@loadCapabilities
            if (data == null) {
                RadarLog.info(TAG, "capabilities failed: %s", error)
                onLoadError.dispatch(error)
                return@loadCapabilities
            }
            applyCapabilities(data, System.currentTimeMillis())
            onTimesReady.dispatch(null)
            finishPending = true
            requestTiles()
        }
    }

    /** The frames of the capabilities; the current one is the frame nearest to now. */
    fun applyCapabilities(data: CapabilitiesData, now: Long) {
        val frames = data.frames.orEmpty()
        // Example: frames at 1000, 2000 and 3000 with now 2400 make 2000 current. On a tie the
        // first frame wins.
        val current = frames.minByOrNull { abs(it.time - now) }
        times = frames.map { TimeFrame(it.time, it.live, it === current) }
        // An unknown or missing name falls back to FORECA_RADAR.
        radarType = RadarType.values().firstOrNull { it.name == data.radarType } ?: RadarType.FORECA_RADAR
        tileUrl = data.tileUrl.orEmpty()
        // Prefers the first live frame, else the current one. With no frames index is −1, which
        // getOrNull and the empty check in requestTiles tolerate.
        index = times.indexOfFirst { it.isLive }.takeIf { it >= 0 } ?: times.indexOfFirst { it.isCurrent }
        // Old keys and images belong to the old frames and URL.
        tiles.clear()
    }

    /**
     * Example: zoom 3.6 rounds to 4.
     */
    private fun zoomLevel(): Int = map.getZoom().roundToInt()

    /** Requests the tiles of the visible region at the map's zoom that are not held yet, the selected frame first. */
    private fun requestTiles() {
        if (times.isEmpty()) return
        val z = zoomLevel()
        // Returns [x0, y0, x1, y1].
        val range = core.radar.map.MapProjection.tileRange(map.getVisibleRegion().getLatLngBounds(), z)
        val selected = times[index]
        // The selected frame's tiles are requested before the other frames'.
        for (frame in listOf(selected) + (times - selected)) {
            for (x in range[0]..range[2]) for (y in range[1]..range[3]) {
                // Example key: "2000/4/8/5".
                val key = "${frame.time}/$z/$x/$y"
                // Held tiles, whether loading, loaded or failed, are not requested again here.
                if (tiles.containsKey(key)) continue
                val tile = Tile(frame, z, x, y)
                tiles[key] = tile
                fetch(tile)
            }
        }
        // Shows what is present now, loading tiles included.
        showFrame()
    }

    private fun fetch(tile: Tile) {
        // Marked loading before the request, so showFrame's finish check waits for it.
        tile.state = TileState.STATE_LOADING
        requestCount++
        source.loadTile(source.tileUrl(tileUrl, tile)) { bitmap ->
            if (disposed) return@loadTile
            tile.bitmap = bitmap
            tile.state = if (bitmap == null) TileState.STATE_ERROR else TileState.STATE_LOADED
            // a failed tile is asked for again a few times by itself, later by a tap (retryTile)
            if (bitmap == null && tile.autoRetries++ < AUTO_RETRIES) handler.postDelayed({ retryTile(tile) }, RETRY_MS)
            // Only a tile of the selected frame changes what the map shows.
            if (times.getOrNull(index) === tile.frame) showFrame()
        }
    }

    private fun frameTiles(): List<Tile> {
        val frame = times.getOrNull(index) ?: return emptyList()
        val z = zoomLevel()
        // Frames are compared by identity, the same objects that times holds.
        return tiles.values.filter { it.frame === frame && it.z == z }
    }

    private fun showFrame() {
        val shown = frameTiles()
        map.setTiles(shown, if (debugOptions.enabled) altTileStyle else tileStyle)
        // Failed tiles count as finished; only loading ones hold onLoadFinish back.
        if (finishPending && shown.none { it.state == TileState.STATE_LOADING }) {
            finishPending = false
            onLoadFinish.dispatch(null)
        }
    }

    /** The selected frame's tile at the point, within the region. */
    fun findTile(latLng: LatLng, region: LatLngBounds): Tile? =
        frameTiles().firstOrNull { it.bounds.contains(latLng) && it.bounds.intersects(region) }

    fun retryTile(tile: Tile) {
        // Only failed tiles are fetched again, so a tap on a loading or loaded tile does nothing.
        if (disposed || tile.state != TileState.STATE_ERROR) return
        RadarLog.info(TAG, "retryTile %d/%d/%d", tile.z, tile.x, tile.y)
        fetch(tile)
        showFrame()
    }

    fun resetTiles() {
        tiles.clear()
        requestTiles()
    }

    fun toggleDebugTiles() {
        debugOptions.enabled = !debugOptions.enabled
        showFrame()
    }

    fun zoomIn() = zoomBy(1f)

    fun zoomOut() = zoomBy(-1f)

    private fun zoomBy(delta: Float) {
        // Steps one whole zoom from the current camera, then requests that zoom's tiles.
        map.moveCamera(map.getCameraCenter(), map.getZoom() + delta)
        onZoomChanged?.invoke(map.getZoom())
        requestTiles()
    }

    fun selectTime(frame: TimeFrame) {
        // Unknown frames are ignored. No change signal fires here.
        val i = times.indexOf(frame)
        if (i < 0) return
        index = i
        showFrame()
    }

    fun play() {
        // With fewer than two frames there is nothing to animate.
        if (playing || times.size < 2) return
        playing = true
        // The first step comes after FRAME_MS, not at once.
        handler.postDelayed(step, FRAME_MS)
    }

    fun pause() {
        if (!playing) return
        playing = false
        handler.removeCallbacks(step)
        // Fired only when playback was actually running.
        onAnimationStop.dispatch(null)
    }

    private fun advance() {
        if (times.isEmpty()) {
            pause()
            return
        }
        // Wraps: with 4 frames, index 3 becomes 0.
        index = (index + 1) % times.size
        showFrame()
        onTimeIndexChange.dispatch(index)
        onFrameChange.dispatch(null)
        // Reposts only while playing, so a pause between steps ends the chain.
        if (playing) handler.postDelayed(step, FRAME_MS)
    }

    fun startSeeking() = pause()

    /**
     * Only redraws; playback is not resumed.
     */
    fun stopSeeking() {
        showFrame()
    }

    fun stop() = pause()

    fun dispose() {
        // Set first so pending capabilities and tile callbacks return without effect.
        disposed = true
        playing = false
        handler.removeCallbacks(step)
        tiles.clear()
        map.setTiles(emptyList(), null)
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayController"
        const val FRAME_MS = 500L
        /**
         * A failed tile is retried while its autoRetries, read before the increment, is below 2,
         * RETRY_MS apart.
         */
        const val AUTO_RETRIES = 2
        const val RETRY_MS = 1000L
    }
}
