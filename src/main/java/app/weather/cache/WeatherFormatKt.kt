/*
 * Turns a MomentWeatherData snapshot into display strings for update age, titles, description,
 * temperature, wind, humidity, visibility and pressure, and ranks precipitation intensity labels.
 * Most formatters first check weather.isValid and the field's own error, and give "?" or an empty
 * string when data is missing. Numbers go through MeasureFormatter.instance, so the user's unit
 * system picks units and rounding. The age helpers chain: ageSeconds feeds isFresh and updatedAgo,
 * and summary joins their output with title. Labels from precipitationIntensity are the values
 * that comparePrecipitation orders.
 */
@file:JvmName("WeatherFormatKt")

package app.weather.cache

import app.yo.data.FloatDataEntity
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.units.MeasureFormatter
import rs.lib.mp.units.UnitLabel

// Seconds since the weather was updated, -1 when the update time is unknown.
fun ageSeconds(weather: MomentWeatherData): Long {
  val timeMs = weather.time.millis
  if (timeMs == 0L) return -1L
  // Milliseconds are divided as a float and then floored, so 90500 ms ago gives 90 seconds.
  val ago = Math.floor(((TimeUtils.currentTimeMillis() - timeMs) / 1000f).toDouble()).toLong()
  // An update time in the future, such as from clock skew, is clamped to 0 rather than returned as
  // a negative age.
  return if (ago >= 0) ago else 0L
}

/**
 * An unknown age of -1 also passes this test, because -1 is not greater than 60.
 */
fun isFresh(weather: MomentWeatherData): Boolean = ageSeconds(weather) <= 60L

fun updatedAgo(weather: MomentWeatherData): String {
  val age = ageSeconds(weather)
  val result = if (age != -1L) TimeFormat.formatAgo(age) else "?"
  // The age != -1 check stops an unknown time from showing "Just now", which isFresh alone would
  // allow; it stays "?".
  return if (age != -1L && isFresh(weather)) RsLocale.get("Just now") else result
}

fun title(weather: MomentWeatherData, nowcastingSnapshot: Boolean): String {
  // The title is chosen by the type string; "current" reads "Observed" only when a source is set
  // and the data is not stale.
  return when (weather.type) {
    "current" ->
      if (weather.source == null || weather.isStale()) RsLocale.get("Updated") else RsLocale.get("Observed")
    "nowcasting" ->
      if (nowcastingSnapshot) RsLocale.get("Updated") else RsLocale.get("Updated")
    "forecast" -> RsLocale.get("Forecast issued")
    else -> RsLocale.get("Updated")
  }
}

fun summary(weather: MomentWeatherData, nowcastingSnapshot: Boolean): String {
  val prefix = title(weather, nowcastingSnapshot)
  val ago = updatedAgo(weather)
  // Fresh data gets a colon, as in "Observed: Just now", while older data puts the ago text
  // straight after the prefix.
  return if (isFresh(weather)) "$prefix: $ago" else "$prefix $ago"
}

fun description(weather: MomentWeatherData): String {
  val pd = weather.texts.description
  return if (pd.error == null && weather.isValid) {
    // Having no error but a null value is an invariant break, and error() throws
    // IllegalStateException here.
    val desc = pd.getStringValue() ?: error("param.value is null")
    if (pd.isNoTranslate) {
      desc
    } else {
      // Falls back to the untranslated text when the translator has no match.
      ConditionTranslator.translate(desc) ?: desc
    }
  } else {
    RsLocale.get("Description") + " ?"
  }
}

fun formatTemperature(value: Float, inUnits: Boolean, compact: Boolean): String {
  // Compact output always keeps the degree sign; the unit system can drop it only for the full
  // form.
  var degree = if (!compact && MeasureFormatter.instance.unitSystem.omitDegreeSign) "" else "\u00B0"
  if (inUnits) {
    // With inUnits the unit label replaces the degree sign; checkNotNull throws if the unit system
    // has no temperature unit.
    val unit = checkNotNull(MeasureFormatter.instance.unitSystem.getUnit("temperature"))
    degree = UnitLabel.get(unit)
  }
  return MeasureFormatter.instance.format("temperature", value, false) + degree
}

fun temperatureFor(
  weather: MomentWeatherData,
  tem: FloatDataEntity,
  inUnits: Boolean,
  compact: Boolean
): String {
  // Any temperature-like entity can be formatted under the weather's own validity and emptiness
  // checks; temperature passes weather.temperature.
  return if (weather.isValid && !weather.isEmpty() && tem.error == null) {
    formatTemperature(tem.floatValue, inUnits, compact)
  } else {
    "?"
  }
}

fun temperature(weather: MomentWeatherData, inUnits: Boolean, compact: Boolean = false): String {
  return temperatureFor(weather, weather.temperature, inUnits, compact)
}

fun feelsLike(weather: MomentWeatherData): String {
  val s = RsLocale.get("Feels like") + " "
  val feelsLike = weather.feelsLike
  return s + if (feelsLike.error == null && weather.isValid) {
    // Unlike formatTemperature, this always appends a plain degree sign and does not check
    // isEmpty.
    MeasureFormatter.instance.format("temperature", feelsLike.floatValue, false) + "°"
  } else {
    "?"
  }
}

fun dewPoint(weather: MomentWeatherData): String {
  val dewPoint = weather.dewPoint
  val s = RsLocale.get("Dew point")
  return if (dewPoint.error == null && weather.isValid && !weather.isEmpty()) {
    val formatted = "${MeasureFormatter.instance.format("temperature", dewPoint.floatValue, false)}°"
    "$s $formatted"
  } else {
    "$s ?"
  }
}

fun precipitationIntensity(rate: Float?): String? {
  // A null rate throws, while NaN means no data and gives null.
  checkNotNull(rate)
  if (rate.isNaN()) return null
  var rate2: Float = rate
  if (rate2 < 0) {
    AppLog.log("rate < 0")
    rate2 = 0f
  }
  // Zero means no precipitation and gives null; 0.5 gives "light", 4.0 gives "regular" and 4.1
  // gives "heavy". A negative rate is logged, set to 0, and so also gives null.
  val level = when {
    rate2 == 0f -> null
    rate2 <= 1f -> "light"
    rate2 <= 4f -> "regular"
    else -> "heavy"
  }
  return level
}

fun visibility(weather: MomentWeatherData): String {
  val visibility = weather.visibilityData.visibility
  val s = RsLocale.get("Visibility")
  return if (visibility.error == null && weather.isValid) {
    val value = if (visibility.isUnlimited()) {
      RsLocale.get("Unlimited")
    } else {
      val distance = visibility.getDistance()
      var unit = MeasureFormatter.instance.unitSystem.getUnit("distance")
      // Short distances are shown in smaller units
      if (distance < 2000) {
        if (unit == "mile") {
          unit = "foot"
        } else if (unit == "km") {
          unit = "m"
        }
      }
      MeasureFormatter.instance.formatWithUnit("distance", distance, true, unit)
    }
    "$s $value"
  } else {
    "$s ?"
  }
}

fun compassDirection(directionDegrees: Float, abbreviate: Boolean, granular: Boolean): String {
  if (directionDegrees.isNaN()) return ""
  val loc = RsLocale.getLanguage(RsLocale.getLocale())
  val northName = RsLocale.get("North")
  // An abbreviation is the first character of the localized name, and some languages then get
  // fixed letters instead.
  var north = if (abbreviate) northName.substring(0, 1) else northName
  if (abbreviate) {
    north = if (loc == "pl") "N" else if (loc == "uk") "Пн" else north
  }
  var south = RsLocale.get("South")
  if (abbreviate) {
    south = south.substring(0, 1)
    south = if (loc == "pl") "S" else if (loc == "uk") "Пд" else south
  }
  var west = RsLocale.get("West")
  if (abbreviate) {
    west = west.substring(0, 1)
    west = if (loc == "pl") "W" else if (loc == "hu") "NY" else west
  }
  var east = RsLocale.get("East")
  if (abbreviate) {
    east = east.substring(0, 1)
    east = if (loc == "pl") "E" else east
  }
  // North covers 11.25 degrees either side of 0/360, which is half of one 22.5-degree sector of a
  // 16-point rose.
  val isNorth = directionDegrees < 0 + 11.25f || directionDegrees > 360 - 11.25f
  val delim = if (abbreviate) "" else "-"
  return if (isNorth) {
    north
  } else {
    // The granular branches add the three-letter points; without granular they are skipped, giving
    // 8 sectors 45 degrees wide, so 70 degrees gives east there but E-N-E when granular.
    if (granular && directionDegrees < 33.75f) {
      north + delim + north + delim + east
    } else if (directionDegrees < 56.25f) {
      north + delim + east
    } else if (granular && directionDegrees < 78.75f) {
      east + delim + north + delim + east
    } else if (directionDegrees < 101.25f) {
      east
    } else if (granular && directionDegrees < 123.75f) {
      east + delim + south + delim + east
    } else if (directionDegrees < 146.25f) {
      south + delim + east
    } else if (granular && directionDegrees < 168.75f) {
      south + delim + south + delim + east
    } else if (directionDegrees < 191.25f) {
      south
    } else if (granular && directionDegrees < 213.75f) {
      south + delim + south + delim + west
    } else if (directionDegrees < 236.25f) {
      south + delim + west
    } else if (granular && directionDegrees < 258.75f) {
      west + delim + south + delim + west
    } else if (directionDegrees < 281.25f) {
      west
    } else if (granular && directionDegrees < 303.75f) {
      west + delim + north + delim + west
    } else if (directionDegrees < 326.25f) {
      north + delim + west
    } else if (granular && directionDegrees < 348.75f) {
      north + delim + north + delim + west
    } else if (directionDegrees < 371.25f) {
      north
    } else {
      AppLog.log("WindArrow, text not found for direction")
      ""
    }
  }
}

fun windSpeed(weather: MomentWeatherData): String {
  val wind = weather.wind
  val speed = wind.speed.floatValue
  return if (weather.isValid && !weather.isEmpty() && wind.error == null) {
    if (wind.speed.calm) {
      RsLocale.get("Calm")
    } else {
      // Speeds are formatted by absolute value, so the sign of the stored speed never shows.
      val min = MeasureFormatter.instance.format("wind_speed", abs(speed), false)
      val gust = wind.gusts.floatValue
      var max = min
      if (!gust.isNaN()) {
        // A gust range shows only when the gust differs from the speed by more than 0.01; speed 5
        // and gust 8 give "5-8" followed by the unit label.
        val diff = abs(abs(speed) - abs(gust))
        if (diff > 0.01) {
          val formattedGusts = MeasureFormatter.instance.format("wind_speed", abs(gust), false)
          // If both values format to the same text after rounding, only the single value is kept.
          if (formattedGusts != max) max = "$max-$formattedGusts"
        }
      }
      val unitLabel = UnitLabel.get(checkNotNull(MeasureFormatter.instance.unitSystem.getUnit("wind_speed")))
      "$max $unitLabel"
    }
  } else {
    "?"
  }
}

fun windDirection(weather: MomentWeatherData): String {
  val wind = weather.wind
  val direction = wind.direction
  return if (weather.isValid && !weather.isEmpty() && wind.error == null) {
    // Variable wind is labelled here, while windDirectionText returns an empty string for it; both
    // abbreviate on the 8-point rose.
    if (direction.variable) {
      RsLocale.get("Variable")
    } else {
      compassDirection(direction.floatValue, true, false)
    }
  } else {
    ""
  }
}

fun windDirectionText(weather: MomentWeatherData): String {
  val wind = weather.wind
  val direction = wind.direction
  return if (weather.isValid && !weather.isEmpty() && wind.error == null) {
    if (direction.variable) {
      ""
    } else {
      compassDirection(direction.floatValue, true, false)
    }
  } else {
    ""
  }
}

fun humidity(weather: MomentWeatherData): String {
  val humidity = weather.humidity
  val value = if (humidity.error == null && weather.isValid) {
    // A NaN humidity with no error is reported together with the whole weather dump, and shows
    // "?".
    if (humidity.floatValue.isNaN()) {
      ErrorReporter.setValue("weather", weather.toString())
      ErrorReporter.report(IllegalStateException("Humidity is null"))
      "?"
    } else {
      "${(humidity.floatValue * 100).roundToInt()}%"
    }
  } else {
    "?"
  }
  return RsLocale.get("Humidity") + " " + value
}

fun pressure(weather: MomentWeatherData): String {
  val momentValue = weather.pressure
  val scalar = momentValue.floatValue
  // When the unit system asks for sea level, valueSea is used instead of the raw value; this
  // formatter makes no validity checks.
  val isSea = MeasureFormatter.instance.unitSystem.pressureLevel == "sea"
  val tmp = if (isSea) momentValue.valueSea else scalar
  return MeasureFormatter.instance.format("pressure", tmp, true)
}

/**
 * Provider ids not listed here give an empty string.
 */
fun forecastSource(providerId: String): String {
  var result = ""
  if (providerId == "yrno") result = RsLocale.format("Forecast from {0}", "MET Norway")
  if (providerId == "nws") result = RsLocale.format("Forecast from {0}", "NWS")
  if (providerId == "owm") result = RsLocale.format("Forecast from {0}", "OWM")
  if (providerId == "foreca") result = RsLocale.format("Forecast from {0}", "Foreca")
  return result
}

private fun intensityRank(value: String?): Int {
  return when (value) {
    "light" -> 1
    "regular" -> 2
    "heavy" -> 3
    else -> 0
  }
}

/**
 * The result is negative when first is lighter; "heavy" against "light" gives 2, and null or
 * unknown labels rank 0, like no precipitation.
 */
fun comparePrecipitation(first: String?, second: String?): Int {
  return intensityRank(first) - intensityRank(second)
}
