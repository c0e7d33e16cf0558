/*
 * Prepares an image view for an item. It sizes the view to the clip bounds when set, optionally
 * clips it to a circle, shows the placeholder and the item title, and fires glideManager on every
 * load.
 */
package yo.host.ui.landscape.loader.thumbnail

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import base.android.geom.Size
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.host.ui.landscape.items.ViewItem

/**
 * Puts the thumbnails of landscape items into their image views, sized to the clip bounds. The
 * landscapes' pictures come from the stage engine, which is not rebuilt, so each thumbnail is the
 * placeholder image.
 */
class ThumbnailLoader(context: Context) {
    var placeholderResId = 0
    private var clipToCircle = false
    private var clipBounds: Size? = null

    /** Fires when a thumbnail is loaded. */
    val glideManager = Signal<Event>()

    fun setClipToCircle(value: Boolean) {
        clipToCircle = value
    }

    fun setClipBounds(size: Size) {
        clipBounds = size
    }

    fun load(itemIndex: Int, item: ViewItem, view: ImageView) {
        // Bounds are truncated to whole pixels, so 120.7 becomes 120; a view without layout params
        // gets new ones.
        clipBounds?.let {
            view.layoutParams = (view.layoutParams ?: android.view.ViewGroup.LayoutParams(0, 0)).apply {
                width = it.width.toInt()
                height = it.height.toInt()
            }
        }
        // Set on every load, so a reused view loses the circle when clipToCircle is off.
        view.clipToOutline = clipToCircle
        // The oval follows the view's size when the outline is taken, so a non-square view gets an
        // ellipse.
        if (clipToCircle) {
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, outline: Outline) = outline.setOval(0, 0, v.width, v.height)
            }
        }
        view.setImageResource(placeholderResId)
        view.contentDescription = item.title
        glideManager.dispatch(Event("load"))
    }
}
