/*
 * Keeps a current-conditions record whose data all lives in one MomentWeatherData. readModel loads
 * it from JSON and sets the provider tag, writeModel delegates to it, and createEmpty gives the
 * new record a clone.
 */
package app.weather.cache2

import app.weather.cache.MomentWeatherData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.ErrorReporter

class MomentWeather(locationId: String, requestId: String, providerId: String) : WeatherRecord(locationId, requestId, providerId) {
    @JvmField
    var momentData = MomentWeatherData()

    override fun createEmpty(): WeatherRecord {
        val record = MomentWeather(locationId, id, providerId)
        record.momentData = momentData.clone() as MomentWeatherData
        return record
    }

    override fun readModel(json: JsonObject?) {
        if (json == null) return
        // An "intervals" key signals forecast data in a current-conditions record. It is reported,
        // but loading still continues.
        if (json.getObjectOrNull("intervals") != null) {
            ErrorReporter.setString("requestId", id)
            ErrorReporter.setString("jsonWeather", JsonHelper.toPrettyString(json))
            ErrorReporter.report(IllegalStateException("Current weather includes intervals"))
        }
        // The tag becomes null when the provider object or its id is missing.
        tag = json.getObjectOrNull("provider")?.getPrimitiveOrNull("id")?.contentOrNull
        momentData.load(json)
        hasWeatherModel = true
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + id + ", provider=" + providerId +
            ", have = " + momentData.have
    }

    override fun writeModel(map: MutableMap<String, JsonElement>) {
        momentData.writeModel(map)
    }

}
