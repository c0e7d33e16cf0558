package yo.host

/** The app singleton under the name that the host's Kotlin files use. */
typealias Host = App
