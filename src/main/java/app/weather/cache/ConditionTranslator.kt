/*
 * Translates comma-separated English weather condition strings into the current locale and caches
 * each complete input string. translate() registers a locale-change listener once that empties the
 * cache, then passes uncached text to translateAll. translateAll splits the text on commas and
 * sends each piece to translatePhrase. translatePhrase removes an optional intensity word and
 * snow-depth word from the front, and a vicinity suffix and precipitation suffix from the end. It
 * then looks up the remaining core in conditionMap and rebuilds the translated pieces. The four
 * lookup maps are built lazily on first use.
 */
package app.weather.cache

import rs.lib.mp.ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.RsLocale

object ConditionTranslator {
    /**
     * Keyed by the complete untranslated input, so "Rain, Fog" and "Rain" are cached separately;
     * emptied on locale change so translations from the previous locale are not returned.
     */
    private val textCache = HashMap<String, String>()
    private var clearListener: EventListener<Event>? = null
    private var vicinitySuffix = "In Vicinity"
    private var vicinityTranslation = "In Vicinity"

    @JvmStatic
    fun translate(text: String): String {
        // The field doubles as the "already registered" flag, so the listener is added to
        // RsLocale.onChange only once.
        if (clearListener == null) {
            // cached translations are dropped when the locale changes
            val clearListener = object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    textCache.clear()
                }
            }
            RsLocale.onChange.add(clearListener)
            this.clearListener = clearListener
        }
        return textCache.getOrPut(text) {
            translateAll(text)
        }
    }

    private fun translateAll(text: String): String {
        if (text == null) {
            return text
        }
        // Each comma-separated piece is translated on its own and the results are rejoined with ",
        // "; surrounding spaces are trimmed later in translatePhrase, and the separator is only
        // inserted once result is non-empty.
        var tokens = text.split(",").toTypedArray()
        var result = ""
        for (token in tokens) {
            var translatedToken = translatePhrase(token)
            if (result != "") {
                result += ", "
            }
            result += translatedToken
        }
        return result
    }

    /**
     * Translate phrases like "Snow" or like "Heavy Snow Showers In Vicinity"
     */
    private fun translatePhrase(source: String): String {
        // Trace for "Heavy Snow Showers In Vicinity": "Heavy" is removed from the front and "In
        // Vicinity" from the end, leaving "Snow Showers", which skips the suffix step and maps to
        // itself; the output is the translations of "Heavy", "Snow Showers" and "In Vicinity"
        // joined by spaces.
        var phrase = source.trim { it <= ' ' }
        var result: String? = null
        var intensityPrefix: String? = null
        var snowDepth: String? = null
        var vicinity: String? = null
        var precipSuffix: String? = null
        var intensityMap = intensityMap
        // Only a match at position 0 counts and the loop stops at the first one, so at most one
        // intensity word is removed.
        for (intensityName in intensityMap.keys) {
            if (phrase.indexOf(intensityName) == 0) {
                intensityPrefix = RsLocale.translate(intensityMap[intensityName] as String)
                phrase = phrase.substring(intensityName.length).trim { it <= ' ' }
                break
            }
        }

        var snowDepthMap = snowDepthMap
        for (key in snowDepthMap.keys) {
            if (phrase.indexOf(key) == 0) {
                snowDepth = RsLocale.translate(snowDepthMap[key] as String)
                phrase = phrase.substring(key.length).trim { it <= ' ' }
                break
            }
        }

        // The index != -1 test is needed because for a 10-character phrase and the 11-character
        // suffix, length minus suffix length is -1, which equals lastIndexOf's not-found result.
        var index = phrase.lastIndexOf(vicinitySuffix)
        if (index == phrase.length - vicinitySuffix.length && index != -1) {
            vicinity = RsLocale.translate(vicinityTranslation)
            phrase = phrase.substring(0, index).trim { it <= ' ' }
        }
        // "Snow Showers" has its own entry, so it is kept whole; otherwise "Showers" would be
        // split off as a suffix, leaving "Snow".
        if ("Snow Showers" != phrase) {
            var precipMap = precipMap
            for (key in precipMap.keys) {
                index = phrase.lastIndexOf(key)
                // index != 0 keeps a phrase that is only the suffix, such as "Showers", intact as
                // the core; for "Rain Showers" the match is at 5 = 12 - 7, so the core becomes
                // "Rain" and the suffix "Shower".
                if (index == phrase.length - key.length && index != -1 && index != 0) {
                    precipSuffix = RsLocale.translate(precipMap[key] as String)
                    phrase = phrase.substring(0, index).trim { it <= ' ' }
                    break
                }
            }
        }

        var conditionMap = conditionMap
        if (conditionMap[phrase] != null) {
            result = RsLocale.translate(conditionMap[phrase] as String)
        }
        // An unknown core is reported with its stripped text and left in English, while any
        // recognised prefixes and suffixes are still translated around it.
        if (result == null) {
            ErrorReporter.setString("token", phrase)
            ErrorReporter.logException(IllegalStateException("token translation not found"))
        } else {
            phrase = result
        }
        // Pieces are joined with single spaces in the order they were removed from the input:
        // intensity, depth, core, precipitation, vicinity.
        var s = ""
        if (intensityPrefix != null) {
            s += intensityPrefix + " "
        }
        if (snowDepth != null) {
            s += snowDepth + " "
        }
        s += phrase
        if (precipSuffix != null) {
            s += " " + precipSuffix
        }
        if (vicinity != null) {
            s += " " + vicinity
        }
        return s
    }

    /**
     * Keys are the English source phrases after prefixes and suffixes are stripped; values are
     * keys passed to RsLocale.translate.
     */
    private val conditionMap: Map<String, String> by lazy {
        // Several source phrases share one translation key, for example "Overcast" shows as
        // "Cloudy", and three thunder-with-rain spellings use "Rain And Thunder".
        HashMap<String, String>().apply {
            put("Clear", "Clear")
            put("Fair", "Fair")
            put("Cloudy", "Cloudy")
            put("Overcast", "Cloudy")
            put("Rain", "Rain")
            put("Sleet", "Sleet")
            put("Snow", "Snow")
            put("Showers", "Shower")
            put("Hail", "Hail")
            put("Thunderstorm", "Thunderstorm")
            put("Fog", "Fog")
            put("Mist", "Mist")
            put("Smoke", "Smoke")
            put("Sand", "Sand")
            put("Haze", "Haze")
            put("Spray", "Spray")
            put("Drizzle", "Drizzle")
            put("Snow And Thunder", "Snow And Thunder")
            put("Thunderstorm Rain", "Rain And Thunder")
            put("Thunderstorms and Rain", "Rain And Thunder")
            put("Sleet Showers", "Sleet Showers")
            put("Snow Showers", "Snow Showers")
            put("Partly Cloudy", "Partly Cloudy")
            put("Mostly Cloudy", "Mostly Cloudy")
            put("Showers With Thunder", "Shower With Thunder")
            put("Rain And Thunder", "Rain And Thunder")
            put("Snow Grains", "Snow Grains")
            put("Ice Crystals", "Ice Crystals")
            put("Ice Pellets", "Ice Pellets")
            put("Small Hail", "Small Hail")
            put("Unknown Precipitation", "Unknown Precipitation")
            put("Volkanic Ash", "Volkanic Ash")
            put("Widespread Dust Haze", "Widespread Dust Haze")
            put("Well Developed Dust / Sand Whirls", "Sand Whirls")
            put("Scattered Clouds", "Scattered Clouds")
        }
    }

    /**
     * Suffixes removed from the end of a phrase; both also appear in conditionMap, so they still
     * translate when they stand alone.
     */
    private val precipMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Showers", "Shower")
            put("Drizzle", "Drizzle")
        }
    }

    /**
     * "Light" and "Heavy" cannot both start a phrase, so the unspecified HashMap iteration order
     * does not change the result.
     */
    private val intensityMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Light", "Light")
            put("Heavy", "Heavy")
        }
    }

    /**
     * Checked after the intensity word is gone, so "Heavy Blowing Snow" yields intensity "Heavy",
     * depth "Blowing" and core "Snow".
     */
    private val snowDepthMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Shallow", "Shallow")
            put("Partial", "Partial")
            put("Patches", "Patches")
            put("Freezing", "Freezing")
            put("Blowing", "Blowing")
            put("Low Drifting", "Low Drifting")
        }
    }
}
