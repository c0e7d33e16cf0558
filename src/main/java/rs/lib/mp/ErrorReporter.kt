/*
 * Keeps a process-wide map of context values that every report logs beside the throwable. The many
 * setters and putters all funnel into setString, which stores non-string values as their toString
 * text and null as null. All the report aliases funnel into report, which writes one error line
 * with the whole map to AppLog and then the exception itself.
 */
package rs.lib.mp

import app.core.AppLog

/**
 * Faults the program reports without stopping, with the context values set before them.
 */
object ErrorReporter {
    /**
     * Lets Java reach the object as a static field, ErrorReporter.instance.
     */
    @JvmField
    val instance: ErrorReporter = this
    /**
     * Insertion-ordered, so the logged context lists keys in the order they were first set.
     * Setting a key again replaces its value but keeps its place. Nothing here removes keys, so
     * each report carries every value set so far, e.g. "{screen=main, retry=3, user=null}".
     */
    private val values = LinkedHashMap<String, String?>()

    @JvmStatic
    fun setString(key: String, value: String?) {
        values[key] = value
    }

    @JvmStatic
    fun setInfo(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setParam(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setValue(key: String, value: Any?) = setString(key, value?.toString())

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) = setString(key, value?.toString())

    @JvmStatic
    fun putString(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = setString(key, value.toString())

    @JvmStatic
    fun setLong(key: String, value: Number) = setString(key, value.toString())

    @JvmStatic
    fun putValue(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun putInt(key: String, value: Int) = setString(key, value.toString())

    @JvmStatic
    fun setInt(key: String, value: Int) = setString(key, value.toString())

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    @JvmStatic
    fun report(e: Throwable) {
        AppLog.error("report: $e, context=$values")
        AppLog.logException(e)
    }

    @JvmStatic
    fun logException(e: Throwable) = report(e)

    @JvmStatic
    fun setKey(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun reportError(e: Throwable) = report(e)

    @JvmStatic
    fun logError(e: Throwable) = report(e)

    @JvmStatic
    fun recordException(e: Throwable) = report(e)

    @JvmStatic
    fun setExtra(key: String, value: String?) = setString(key, value)
}
