/*
 * Parses a slash-separated season schedule into a list of SeasonMapItem entries and answers which
 * season a given time falls in. The constructor calls parse on text. parse fills sequence with
 * dated items, or with one dateless item. findSeasonIndex stores findSeasonIndexImpl results per
 * formatted date. findClosestSeasonToDate picks the neighbour of a known index whose month and day
 * lie nearest to a time. The companion holds the accepted season ids and their display titles.
 */
package yo.lib.model.location.climate

import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.ObjectCache
import rs.lib.mp.time.CalendarFactory
import rs.lib.mp.time.DateUtils
import rs.lib.mp.time.TimeUtils
import java.util.Calendar

/**
 * Sequence of seasons parsed from text like "month.day:season/month.day:season/...".
 * A single item may omit the date, then its season applies to the whole year.
 */
class SeasonMap(
    val text: String?
) {
    var name: String? = null
    /**
     * parse fills this list, and its indices are what findSeasonIndex returns and what
     * findClosestSeasonToDate expects.
     */
    var sequence: MutableList<SeasonMapItem> = ArrayList()
    private var dateToSeasonIndexCache: ObjectCache? = null

    /**
     * Uncached implementation of findSeasonIndex()
     */
    private fun findSeasonIndexImpl(t: Long): Float {
        if (this.sequence.isEmpty()) {
            AppLog.error("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return Float.NaN
        }
        for (i in this.sequence.indices) {
            if (TimeUtils.compare(t, sequence[i].date, false) < 0) {
                return (((i - 1 + this.sequence.size) % this.sequence.size)).toFloat()
            }
        }
        return (this.sequence.size - 1).toFloat()
    }

    /**
     * Runs after the property initializers above, so sequence already exists when parse fills it;
     * a null text leaves the map empty.
     */
    init {
        if (text != null) {
            this.parse(text)
        }
    }

    /**
     * Rebuilds from text, so name and any later edits to sequence are not carried over.
     */
    fun copy(): SeasonMap {
        return SeasonMap(this.text)
    }

    /**
     * Returns the season before or after seasonIndex, whichever is closer to time
     */
    fun findClosestSeasonToDate(seasonIndex: Int, time: Long): SeasonMapItem? {
        if (this.sequence.isEmpty()) {
            AppLog.error("season sequence is empty")
            return null
        }

        if (this.sequence.size == 1) {
            return SeasonMapItem(this.sequence[seasonIndex])
        }

        val prevItem = SeasonMapItem(
            this.sequence[(seasonIndex - 1 + this.sequence.size) % this.sequence.size]
        )
        if (this.sequence.size == 2) {
            return prevItem
        }

        val nextItem = SeasonMapItem(this.sequence[(seasonIndex + 1) % this.sequence.size])
        // Both distances are measured from time itself, with only month, day or year moved.
        val calendar = CalendarFactory.create()
        calendar.setTimeInMillis(prevItem.date)
        val prevMon = calendar.get(Calendar.MONTH)
        calendar.setTimeInMillis(nextItem.date)
        val nextDate = calendar.get(Calendar.DAY_OF_MONTH)
        val nextMon = calendar.get(Calendar.MONTH)
        calendar.setTimeInMillis(time)
        calendar.set(Calendar.MONTH, prevMon) // roll back to prev month
        var prevDelta: Long
        // Only the month comes from prevItem, so time keeps its own day of month. A negative
        // result steps the year back once. Example: time Apr 10 with prev Mar 1 gives Mar 10, so
        // 31 days.
        prevDelta = TimeUtils.deltaDays(time, calendar.getTimeInMillis())
        if (prevDelta < 0) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
            prevDelta = TimeUtils.deltaDays(time, calendar.getTimeInMillis())
        }
        if (prevDelta < 0 || prevDelta > 366) { // year has 366 days
            ErrorReporter.report(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        }
        // Both month and day come from nextItem, applied on top of any year change made above; a
        // negative distance steps a year forward. Continuing the example: next Jun 1 is 52 days
        // ahead, and 31 < 52 returns prevItem. Ties go to nextItem.
        calendar.set(Calendar.MONTH, nextMon)
        calendar.set(Calendar.DAY_OF_MONTH, nextDate)
        var nextDelta = TimeUtils.deltaDays(calendar.getTimeInMillis(), time)
        if (nextDelta < 0) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
            nextDelta = TimeUtils.deltaDays(calendar.getTimeInMillis(), time)
        }
        if (nextDelta < 0 || nextDelta > 366) { // year has 366 days
            AppLog.error("unexpected nextDelta value, nextDelta=$nextDelta")
        }

        return if (prevDelta < nextDelta) prevItem else nextItem
    }

    /**
     * Keyed by TimeUtils.formatDate(time), so times that format to the same string share one
     * result. A cached NaN counts as a miss, and NaN.toInt() gives 0 for an empty sequence.
     */
    fun findSeasonIndex(time: Long): Int {
        var cache = this.dateToSeasonIndexCache
        if (cache == null) {
            cache = ObjectCache(2)
            this.dateToSeasonIndexCache = cache
        }
        val date = checkNotNull(TimeUtils.formatDate(time)) { "Required value was null." }
        var value = Float.NaN
        val cached = cache.get(date)
        if (cached is Float) {
            value = cached
        }
        if (value.isNaN()) {
            value = this.findSeasonIndexImpl(time)
            // Once more than two entries are held, the whole cache is cleared before the new one
            // is added.
            if (cache.size() > 2) {
                cache.clear()
            }
            cache.put(date, value)
        }
        return value.toInt()
    }

    /**
     * Replaces sequence. Each item is "month.day:season", or a bare season id, which is accepted
     * only when it is the sole item. Items with a missing colon or dot, an unknown season id or a
     * non-numeric date are logged and skipped.
     */
    fun parse(text: String) {
        this.sequence.clear()

        var insetPos = 0
        var prevTime: Long = 0
        val items = text.split("/").toTypedArray()
        for (i in items.indices) {
            var item = items[i]
            var j = item.indexOf(":")
            if (j == -1) {
                if (items.size != 1) {
                    AppLog.error("format error, column is missing, titem  $item")
                    continue
                }

                // j=0 makes the whole item the season id and leaves date null.
                j = 0
            }

            var date: String?
            date = null as String?

            if (j != 0) {
                date = item.substring(0, j)
            }

            if (j != 0) {
                item = item.substring(j + 1)
            }

            if (!isValidSeasonId(item)) {
                AppLog.error("seasonId is invalid, value: $item")
                continue
            }

            if (date != null) {
                val i = date.indexOf(".")
                if (i == -1) {
                    AppLog.error("format error, dot is missing, tdate  $date")
                    continue
                }

                val value = try {
                    val month: String = date.substring(0, i)
                    val dayOfMonth: String = date.substring(i + 1)
                    Pair(month.toInt(), dayOfMonth.toInt())
                } catch (e: NumberFormatException) {
                    AppLog.error("date format error, tdate  $date")
                    continue
                }
                // days counted from 2013-01-01 00:00 UTC (+891 ms), shifted by 2 hours
                val time = 86400000L *
                        ((DateUtils.getMonthStartDay(value.first, 2013)) + value.second - 1) + 1356998400891L +
                        2 * 60 * 60 * 1000
                val item = SeasonMapItem(time, item)

                // insetPos is where the next dated item goes, and prevTime 0 means no dated item
                // has been placed yet. When deltaDays(prevTime, time) is non-negative, the item is
                // inserted one slot before the previously placed item instead of after it.
                if (prevTime != 0L) {
                    if (TimeUtils.deltaDays(prevTime, time) >= 0L) {
                        insetPos--
                    }
                }

                this.sequence.add(insetPos, item)

                ++insetPos
                prevTime = time
            } else {
                // A dateless item gets time 0 and is appended at the end.
                val item = SeasonMapItem(0L, item)
                this.sequence.add(item)
            }
        }
    }

    /**
     * With name set, sb is already non-empty for the first item, so a "/" follows the ", " as
     * well.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (this.name != null) {
            sb.append(this.name)
            sb.append(", ")
        }
        for (item in this.sequence) {
            if (sb.length > 0) {
                sb.append("/")
            }

            sb.append(item.toString())
        }
        return sb.toString()
    }

    companion object {
        @JvmField
        var SEASON_WINTER = "winter"
        @JvmField
        var SEASON_SPRING = "spring"
        @JvmField
        var SEASON_SUMMER = "summer"
        @JvmField
        var SEASON_AUTUMN = "autumn"
        @JvmField
        var SEASON_NAKED = "naked"
        @JvmField
        var SEASONS: ArrayList<String>
        @JvmField
        var SEASON_NAMES: HashMap<String, String>

        init {
            SEASONS = ArrayList()
            SEASONS.add(SEASON_WINTER)
            SEASONS.add(SEASON_SPRING)
            SEASONS.add(SEASON_SUMMER)
            SEASONS.add(SEASON_AUTUMN)
            SEASONS.add(SEASON_NAKED)
            SEASON_NAMES = HashMap()
            SEASON_NAMES[SEASON_WINTER] = "Winter"
            SEASON_NAMES[SEASON_SPRING] = "Spring"
            SEASON_NAMES[SEASON_SUMMER] = "Summer"
            SEASON_NAMES[SEASON_AUTUMN] = "Autumn"
            SEASON_NAMES[SEASON_NAKED] = "Naked"
        }

        fun isValidSeasonId(seasonId: String): Boolean {
            return SEASONS.contains(seasonId)
        }
    }
}
