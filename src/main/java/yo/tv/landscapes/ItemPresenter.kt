/*
 * Adapts LandscapeItem objects to leanback cards. onCreateViewHolder builds a vertical card whose
 * child 0 is the thumbnail and child 1 the title, and onBindViewHolder relies on that order.
 * Thumbnail loading and clicks go to the listener with the item's index.
 */
package yo.tv.landscapes

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import rs.lib.mp.locale.RsLocale
import yo.host.ui.landscape.items.ItemListener

/** A landscape card: its thumbnail and its title, marked when selected or locked. */
class ItemPresenter(private val listener: ItemListener) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Focusable so the remote can move onto the card and click it.
            isFocusable = true
            isFocusableInTouchMode = true
            addView(ImageView(context))
            addView(TextView(context))
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val landscape = item as LandscapeItem
        val card = viewHolder.view as ViewGroup
        val viewItem = landscape.item
        var title = viewItem.title
        // For example, a selected, locked item titled Forest reads ✓ Forest (Full Version), with
        // the suffix localized.
        if (viewItem.isSelected) title = "✓ $title"
        if (viewItem.isLocked) title += " (" + RsLocale.localize("Full Version") + ")"
        (card.getChildAt(1) as TextView).text = title
        listener.bindThumbnail(landscape.index, viewItem, card.getChildAt(0) as ImageView)
        card.setOnClickListener { listener.onItemClick(landscape.index, viewItem) }
        card.setOnLongClickListener { listener.onItemLongClick(landscape.index, viewItem) }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clears the listeners set in bind so a recycled card keeps no lambda bound to an old
        // item.
        viewHolder.view.setOnClickListener(null)
        viewHolder.view.setOnLongClickListener(null)
    }
}
