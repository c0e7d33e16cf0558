package rs.lib.mp.event

/** An event posted as a message to the listeners of a dispatcher. */
open class EventMessage(type: String, @JvmField val value: Any?) : Event(type)
