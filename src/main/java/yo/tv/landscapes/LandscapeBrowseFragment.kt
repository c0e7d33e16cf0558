/*
 * Shows landscape categories as Leanback rows, driven by a LandscapeViewModel shared at activity
 * scope. onCreate builds a ThumbnailLoader and registers observers before initializing and
 * starting the view model. Each itemsChanged event rebuilds every row from the view model's items.
 * Loading, dialog, scroll and header-position states drive the progress bar, the unlock dialog and
 * header selection. Item clicks and thumbnail binding go through itemListener to the view model
 * and the loader.
 */
package yo.tv.landscapes

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.core.AppLog
import base.android.geom.Size
import lib.core.android.util.IconStyles
import rs.lib.mp.event.EventListeners
import rs.lib.mp.locale.Translator
import yo.app.R
import yo.host.ui.landscape.dialog.UnlockDialogBuilder
import yo.host.ui.landscape.items.CategoryItem
import yo.host.ui.landscape.items.ItemListener
import yo.host.ui.landscape.items.ViewItem
import yo.host.ui.landscape.loader.thumbnail.ThumbnailLoader
import yo.host.ui.landscape.viewmodel.LandscapeViewModel
import yo.host.ui.landscape.viewmodel.state.DialogState
import yo.host.ui.landscape.viewmodel.state.ScrollState
import yo.host.ui.landscape.viewmodel.state.UnlockDialogState

class LandscapeBrowseFragment : BrowseSupportFragment() {
    private lateinit var viewModel: LandscapeViewModel
    private lateinit var thumbnailLoader: ThumbnailLoader
    private var unlockDialog: AlertDialog? = null

    /**
     * Built on first use, when populateRows hands it to a presenter. It reads viewModel and
     * thumbnailLoader at call time, so both must be assigned by then.
     */
    private val itemListener: ItemListener by lazy {
        object : ItemListener {
            override fun onItemClick(itemIndex: Int, item: ViewItem) {
                this@LandscapeBrowseFragment.viewModel.onItemClick(itemIndex, item)
            }

            /**
             * Returning false leaves long clicks unconsumed.
             */
            override fun onItemLongClick(itemIndex: Int, item: ViewItem): Boolean {
                return false
            }

            override fun bindThumbnail(itemIndex: Int, item: ViewItem, thumbnail: ImageView) {
                this@LandscapeBrowseFragment.thumbnailLoader.load(itemIndex, item, thumbnail)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.log("LandscapeOrganizerBrowseFragment", "onCreate")

        setOnItemViewSelectedListener(ItemSelectionListener())
        val activity = checkNotNull(activity)
        title = Translator.translate("Landscapes")
        // The 200 dp size is converted to pixels and used as a square clip size for each
        // thumbnail.
        val size = IconStyles.dpToPx(activity, 200f)
        thumbnailLoader = ThumbnailLoader(activity).apply {
            placeholderResId = R.drawable.tv_landscape_thumb_placeholder
            setClipToCircle(false)
            setClipBounds(Size(size.toFloat(), size.toFloat()))
            // Each finished thumbnail load notifies the view model.
            glideManager.add(EventListeners.create { viewModel.onThumbnailLoaded() })
        }
        // Scoped to the activity, so this fragment shares the instance with anything else in the
        // activity that asks for it.
        viewModel = ViewModelProviders.of(activity).get(LandscapeViewModel::class.java)
        viewModel.itemsChanged.observe(this, Observer<Boolean> { populateItems() })
        viewModel.apply {
            loadingState.observe(this@LandscapeBrowseFragment, Observer { state ->
                state?.let {
                    if (it.loading) progressBarManager.show() else progressBarManager.hide()
                }
            })
            dialogState.observe(this@LandscapeBrowseFragment, Observer<DialogState?> { state ->
                applyUnlockState(state)
            })
            scrollState.observe(this@LandscapeBrowseFragment, Observer<ScrollState> { state ->
                scrollHeadersTo(state)
            })

            // An index at or past the row count is ignored. For example, index 3 with three rows
            // does nothing, and with no adapter yet the count is 0, so every index is ignored.
            headerPosition.observe(this@LandscapeBrowseFragment, Observer<Int> { index ->
                if (index < (adapter?.size() ?: 0)) {
                    headersSupportFragment.setSelectedPosition(index)
                }
            })
            // This runs after every observer is registered. checkNotNull throws if the fragment
            // has no arguments.
            initialize(checkNotNull(arguments), savedInstanceState)
            viewModel.start()
        }
    }

    override fun onStart() {
        super.onStart()
        AppLog.log("LandscapeOrganizerBrowseFragment", "onStart")
    }

    private fun populateItems() {
        // With no item list yet, nothing is shown or changed.
        val categories = viewModel.items.value ?: return
        AppLog.log("LandscapeOrganizerBrowseFragment", "populateItems: categories ${categories.size}")
        // The outer adapter is created once and reused on later refreshes.
        if (adapter == null) adapter = createRowAdapter()
        populateRows(categories)
    }

    private fun populateRows(categories: List<CategoryItem>) {
        // The cast holds because createRowAdapter is the only place that sets the adapter.
        val adapter = checkNotNull(this.adapter) as ArrayObjectAdapter
        // Every row is rebuilt from scratch. Each row gets its own ItemPresenter, and all of them
        // share itemListener. Each LandscapeItem keeps its index within its own category.
        adapter.clear()
        categories.forEachIndexed { _, category ->
            val rowAdapter = ArrayObjectAdapter(ItemPresenter(itemListener))
            category.items.forEachIndexed { index, item ->
                rowAdapter.add(LandscapeItem(index, category, item))
            }
            val headerItem = HeaderItem(Translator.translate(category.title))
            adapter.add(ListRow(headerItem, rowAdapter))
        }
        // Reports the whole row range as changed after the rebuild.
        adapter.notifyArrayItemRangeChanged(0, adapter.size())
    }

    private fun createRowAdapter(): ArrayObjectAdapter {
        val presenter = ListRowPresenter().apply {
            setShadowEnabled(false)
            setSelectEffectEnabled(false)
        }
        return ArrayObjectAdapter(presenter)
    }

    private fun scrollHeadersTo(state: ScrollState) {
        AppLog.log("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=${state.vertical} horizontal=${state.horizontal}")
        // Uses the same bounds check as headerPosition. The horizontal position is only logged.
        if (state.vertical < headersSupportFragment.adapter.size()) {
            headersSupportFragment.setSelectedPosition(state.vertical)
        }
    }

    private fun applyUnlockState(state: DialogState?) {
        state ?: return
        // A shown state opens a new dialog. A hidden state dismisses the tracked dialog and
        // forgets it.
        if (state.show) showUnlockDialog(state) else {
            unlockDialog?.dismiss()
            unlockDialog = null
        }
    }

    private fun showUnlockDialog(state: DialogState) {
        val activity = checkNotNull(activity)
        val builder = UnlockDialogBuilder(activity)
        // Clears the reference when the dialog closes, so a later hidden state finds nothing to
        // dismiss.
        builder.onDismiss.add(EventListeners.create { unlockDialog = null })
        // The cast throws unless a shown state is an UnlockDialogState.
        val dialog = builder.build((state as UnlockDialogState).info)
        dialog.show()
        unlockDialog = dialog
    }
}
