/*
 * Turns a position on the time line into a time in ms by interpolating between the frames of the
 * range holding it; a set asks its ranges in the order they were added.
 */
package core.radar.map.timeline

import core.radar.map.tiles.TimeFrame

/** The stretch [start, end] of the time line (0..1) between two neighbouring frames. */
class TimeRange {
    @JvmField var startFrame: TimeFrame? = null
    @JvmField var endFrame: TimeFrame? = null
    @JvmField var start = 0f
    @JvmField var end = 0f

    fun overlaps(from: Float, to: Float): Boolean = from <= end && to >= start

    /** The time at a position inside the range, interpolated between its frames; -1 outside. */
    fun getTimeAt(position: Float): Long {
        if (position < start || position > end) return -1
        val a = startFrame!!.time
        val b = endFrame!!.time
        // E.g. start 0.2, end 0.6, frames at 1000 and 2000 ms: position 0.4 is halfway, giving
        // 1500.
        return a + ((b - a) * ((position - start) / (end - start)).toDouble()).toLong()
    }
}

/** Ranges side by side; the time at a position is that of the range holding it, -1 when none does. */
class TimeRangeSet {
    private val ranges = ArrayList<TimeRange>()

    fun add(range: TimeRange) {
        ranges.add(range)
    }

    /**
     * On a boundary shared by two ranges, the range added first answers.
     */
    fun getTimeAt(position: Float): Long = ranges.firstNotNullOfOrNull { r -> r.getTimeAt(position).takeIf { it != -1L } } ?: -1
}
