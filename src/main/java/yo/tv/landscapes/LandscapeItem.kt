package yo.tv.landscapes

import yo.host.ui.landscape.items.CategoryItem
import yo.host.ui.landscape.items.ViewItem

/** A landscape in a row of the browser: its index in the category, the category and the item. */
class LandscapeItem(val index: Int, val category: CategoryItem, val item: ViewItem)
