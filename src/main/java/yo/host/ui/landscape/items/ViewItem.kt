/*
 * A landscape with its title and lock flag; isSelected changes in place as the selection moves.
 */
package yo.host.ui.landscape.items

import yo.lib.gl.stage.landscape.LandscapeInfo

/** A landscape as the browser shows it. */
class ViewItem(val info: LandscapeInfo, val title: String, val isLocked: Boolean) {
    var isSelected = false
}
