/*
 * Callbacks from landscape item views, each with the item's index; onItemLongClick returns whether
 * the click was handled.
 */
package yo.host.ui.landscape.items

import android.widget.ImageView

/** What the landscape item views report to their screen. */
interface ItemListener {
    fun onItemClick(itemIndex: Int, item: ViewItem)

    fun onItemLongClick(itemIndex: Int, item: ViewItem): Boolean

    fun bindThumbnail(itemIndex: Int, item: ViewItem, thumbnail: ImageView)
}
