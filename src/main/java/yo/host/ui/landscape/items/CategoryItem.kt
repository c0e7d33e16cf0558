package yo.host.ui.landscape.items

/** A row of landscapes under one title. */
class CategoryItem(val id: String, val title: String, val items: List<ViewItem>)
