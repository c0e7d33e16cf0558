/*
 * The load states of a radar tile; a Tile starts in STATE_LOADING.
 */
package core.radar.map.tiles.state

enum class TileState { STATE_LOADING, STATE_LOADED, STATE_ERROR }
