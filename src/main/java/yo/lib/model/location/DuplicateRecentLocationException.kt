package yo.lib.model.location

/** A location that would stand twice in the recent locations. */
class DuplicateRecentLocationException(message: String) : RuntimeException(message)
