/*
 * Builds the browser's rows and tracks the pick. initialize must run before start. start reads the
 * location's info, makes photo and native items, fills the LiveData, and points the scroll at the
 * selected item. onItemClick either asks for the unlock dialog or stores the pick in the location
 * info.
 */
package yo.host.ui.landscape.viewmodel

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import yo.host.App
import yo.host.RandomLandscapeController
import yo.host.ui.landscape.items.CategoryItem
import yo.host.ui.landscape.items.ViewItem
import yo.host.ui.landscape.viewmodel.state.DialogState
import yo.host.ui.landscape.viewmodel.state.LoadingState
import yo.host.ui.landscape.viewmodel.state.ScrollState
import yo.host.ui.landscape.viewmodel.state.UnlockDialogState
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.server.LandscapeServer

/**
 * The landscapes of a location's browser: the location's photo landscapes and the native ones,
 * from the landscape infos. A native landscape past the first is locked while the licence is the
 * free one; a pick of an unlocked landscape becomes the location's landscape.
 */
class LandscapeViewModel : ViewModel() {
    val items = MutableLiveData<List<CategoryItem>>()
    val itemsChanged = MutableLiveData<Boolean>()
    val loadingState = MutableLiveData<LoadingState?>()
    val dialogState = MutableLiveData<DialogState?>()
    val scrollState = MutableLiveData<ScrollState>()
    val headerPosition = MutableLiveData<Int>()
    /**
     * Without a location id in the arguments, the browser is for #home.
     */
    private var locationId = "#home"
    private var selectedLandscapeId: String? = null

    fun initialize(args: Bundle, savedInstanceState: Bundle?) {
        locationId = args.getString(EXTRA_LOCATION_ID) ?: locationId
        selectedLandscapeId = args.getString(EXTRA_SELECTED_LANDSCAPE_ID)
    }

    fun start() {
        loadingState.value = LoadingState(true)
        val info = requestLocationInfo()
        // The argument's landscape id wins over the one the location info holds.
        val selectedId = selectedLandscapeId ?: info.findLandscapeId()
        val collection = LandscapeInfoCollection.geti()
        // A missing landscape info is created and put in the collection, so every item has one.
        val photos = (info.serverInfo.landscapeItems ?: emptyArray()).map {
            ViewItem(requestInfo(collection, LandscapeServer.resolvePhotoLandscapeUrl(it.shortId)), it.name ?: "", false)
        }
        val isFree = App.geti().model.licenseManager.license.isFree
        val natives = RandomLandscapeController.LANDSCAPES.mapIndexed { i, id ->
            val info = requestInfo(collection, id)
            // With the free licence, every native landscape but the first is locked, except the
            // selected one. With ids A, B, C and B selected, only C is locked.
            ViewItem(info, info.manifest.name ?: "", isFree && i > 0 && id != selectedId)
        }
        // Stores the collection once, after both lists have added their infos.
        collection.apply()
        // Empty categories are dropped, so row numbers count only the rows shown.
        val categories = listOf(CategoryItem("photo", "Photo landscapes", photos), CategoryItem("native", "Native landscapes", natives))
            .filter { it.items.isNotEmpty() }
        items.value = categories
        // Runs after items is set, since markSelected walks items.value; the scroll loop below
        // relies on the flags it sets.
        markSelected(selectedId)
        itemsChanged.value = true
        categories.forEachIndexed { row, category ->
            val column = category.items.indexOfFirst { it.isSelected }
            // When more than one row holds a selected item, the last such row wins.
            if (column != -1) {
                headerPosition.value = row
                scrollState.value = ScrollState(row, column)
            }
        }
        // Otherwise loading ends with the first thumbnail, through onThumbnailLoaded.
        if (categories.isEmpty()) loadingState.value = LoadingState(false)
    }

    fun onItemClick(itemIndex: Int, item: ViewItem) {
        if (item.isLocked) {
            dialogState.value = UnlockDialogState(item.info)
            return
        }
        val info = requestLocationInfo()
        info.setLandscapeId(item.info.id)
        info.apply()
        val locationManager = App.geti().model.locationManager
        // The location info is changed and applied before the manager is invalidated and applied.
        locationManager.invalidate()
        locationManager.apply()
        markSelected(item.info.id)
        itemsChanged.value = true
    }

    /** The first thumbnail shown ends the loading. */
    fun onThumbnailLoaded() {
        if (loadingState.value?.loading == true) loadingState.value = LoadingState(false)
    }

    private fun markSelected(landscapeId: String?) {
        items.value?.forEach { category -> category.items.forEach { it.isSelected = it.info.id == landscapeId } }
    }

    private fun requestLocationInfo(): LocationInfo {
        val cityId = App.geti().model.locationManager.resolveCityId(locationId)
        // A location without info throws IllegalStateException, in start and in onItemClick alike.
        return checkNotNull(LocationInfoCollection.geti().getOrNull(cityId)) { "no location info for $locationId" }
    }

    private fun requestInfo(collection: LandscapeInfoCollection, id: String): LandscapeInfo {
        return collection.get(id) ?: LandscapeInfo(id).also { collection.put(it) }
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId"
    }
}
