/*
 * Events are told apart by their type string. The companion's constants and accessors give just
 * two values, "change" and "create", under several names.
 */
package rs.lib.mp.event

/**
 * Base of the events that signals carry.
 */
open class Event(@JvmField var type: String) {
    /** The object that dispatched the event. */
    @JvmField
    var target: Any? = null

    companion object {
        const val CHANGE = "change"
        const val CREATE = "create"

        val change: String get() = CHANGE
        val defaultType: String get() = CHANGE

        @JvmStatic
        fun change(): String = CHANGE

        @JvmStatic
        fun changeType(): String = CHANGE

        @JvmStatic
        fun create(): String = CREATE
    }
}
