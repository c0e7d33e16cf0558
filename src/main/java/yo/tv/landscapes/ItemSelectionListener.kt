/*
 * Logs the id of each focused LandscapeItem under a fixed tag; any other item, or null, is ignored
 * and nothing else happens.
 */
package yo.tv.landscapes

import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.core.AppLog

/** Logs the landscape that the focus moves to. */
class ItemSelectionListener : OnItemViewSelectedListener {
    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        if (item is LandscapeItem) AppLog.log("LandscapeOrganizerBrowseFragment", "selected ${item.item.info.id}")
    }
}
