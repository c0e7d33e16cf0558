package rs.lib.mp.event

/** An event that carries a value. */
open class DataEvent(type: String, @JvmField val data: Any?) : Event(type)
