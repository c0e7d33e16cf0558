// Stand-in for the GL stage engine's display helpers (the engine is not rebuilt).
package rs.lib.mp.display

/** Sizes a container to its children; the hit area is the same box. */
fun DisplayObject.autoSizeAndHitArea() {
    if (this !is DisplayContainer) return
    var w = 0f
    var h = 0f
    for (c in children) {
        w = maxOf(w, c.x + c.width)
        h = maxOf(h, c.y + c.height)
    }
    setSize(w, h)
}
