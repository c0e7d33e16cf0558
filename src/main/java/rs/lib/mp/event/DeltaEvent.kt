package rs.lib.mp.event

/** A change event that carries what changed. */
open class DeltaEvent(type: String, @JvmField val delta: Any?) : Event(type)
