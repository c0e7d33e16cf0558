/*
 * Feeds the LocationItemController's item list to a RecyclerView. It picks a view type for each
 * item and builds a banner holder, a divider holder or a RecentItemViewHolder2 with the matching
 * layout. Banner holders are recorded by position as they are bound, so recycleHolders can stop
 * all of them in one call.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import yo.app.view.ads.NativeBannerViewController

class SearchAdapter(
    private val myController: LocationItemController,
    private val myNativeBannerViewController: NativeBannerViewController
) : RecyclerView.Adapter<ItemViewHolder<in OrganizerItem>>() {

    /**
     * Drag callback given to every RecentItemViewHolder2 on each bind.
     */
    var itemAction: ((ItemViewHolder<in OrganizerItem>) -> Unit)? = null

    /**
     * Keyed by the position each banner holder was last bound at. A holder bound again at a new
     * position stays under both keys until recycleHolders runs.
     */
    private val holders = SparseArray<BannerItemViewHolder>()

    private fun forEachHolder(action: (BannerItemViewHolder) -> Unit) {
        for (i in 0 until holders.size()) {
            val key = holders.keyAt(i)
            val holder = holders[key]
            if (holder != null) action(holder)
        }
    }

    override fun getItemCount(): Int {
        return myController.items.size
    }

    /**
     * Removable items get the search type, recent items get the plain value 2 and all other
     * location items get the home type. Any other item class throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = myController.items[position]
        return when (item) {
            is LocationItem -> if (item.removable) VIEW_TYPE_SEARCH else if (item.isRecent) 2 else VIEW_TYPE_HOME
            is BannerItem -> VIEW_TYPE_BANNER
            else -> throw IllegalArgumentException("Unknown item type $item")
        }
    }

    /**
     * Stops each stored banner holder, then empties the map so that later binds start from
     * nothing.
     */
    fun recycleHolders() {
        forEachHolder { it.stop() }
        holders.clear()
    }

    override fun onBindViewHolder(holder: ItemViewHolder<in OrganizerItem>, position: Int) {
        if (holder is RecentItemViewHolder2) {
            // Reassigned on every bind so that a reused holder picks up the adapter's current
            // itemAction.
            holder.longClickAction = itemAction
        }
        holder.bind(position, myController.items[position])
        if (holder is BannerItemViewHolder) {
            holders.put(position, holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<OrganizerItem> {
        val isBanner = (viewType == VIEW_TYPE_BANNER)
        val context = parent.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Both flags of the location holder are set only for the home view type
        val isDraggable = (viewType == VIEW_TYPE_HOME)
        val viewTypeHome = (viewType == VIEW_TYPE_HOME)
        when {
            isBanner -> {
                val view = inflater.inflate(R.layout.location_search_view_banner_item, parent, false)
                return BannerItemViewHolder(view, myNativeBannerViewController)
            }
            viewType == VIEW_TYPE_DIVIDER -> {
                val view = inflater.inflate(R.layout.location_search_view_divider_item, parent, false)
                return RecentItemViewHolder(view)
            }
            else -> {
                // Search items use the home-item layout. All other location types, including 2,
                // use the recent-item layout.
                val layout = if (viewType == VIEW_TYPE_SEARCH) R.layout.location_search_home_item else R.layout.location_search_recent_item
                val view = inflater.inflate(layout, parent, false)
                return RecentItemViewHolder2(view, myController, viewTypeHome, isDraggable)
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_SEARCH = 0
        private const val VIEW_TYPE_HOME = 1
        private const val VIEW_TYPE_BANNER = 3
        private const val VIEW_TYPE_DIVIDER = 4
    }
}
