package core.lib.base

/** Base of the location and station infos. */
abstract class LocationInfoBase
