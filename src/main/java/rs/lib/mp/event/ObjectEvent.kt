package rs.lib.mp.event

/** An event about an object. */
open class ObjectEvent(type: String, @JvmField val value: Any?) : Event(type)
