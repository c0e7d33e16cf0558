package lib.android

/** How stored recent locations are read. */
object ReadOptions {
    /** Reading the favourites of an old options format: the entries that are not favourites are skipped. */
    const val MIGRATE = true
}
