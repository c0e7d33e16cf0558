/*
 * Carries a weather report into a worker and back out. toInputData flattens the fields into
 * WorkManager Data under fixed keys, and fromData rebuilds them, falling back to the defaults the
 * fields start with.
 */
package yo.host.worker

import androidx.work.Data

/**
 * A user's weather report as the worker takes it: what the user saw, for how long the app keeps it,
 * when and where. The input data keys are the report's request parameters; maxAgeMs, after which
 * the report is no longer sent, stays on the device.
 */
class WeatherReportRequest {
    var overcast = false
    var intervalMillis = 0L
    var time = 0L
    /**
     * NaN marks an unknown coordinate; fromData also gives NaN when the key is absent.
     */
    var latitude = Double.NaN
    var longitude = Double.NaN
    var altitude = Double.NaN
    var accuracy = Float.NaN
    var locationId: String? = null
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    var maxAgeMs = 60 * 60 * 1000L

    fun toInputData(): Data {
        // overcast travels as 1 or 0, and intervalMillis is narrowed to an Int under keep_ms.
        val builder = Data.Builder()
            .putInt("overcast", if (overcast) 1 else 0)
            .putInt("keep_ms", intervalMillis.toInt())
            .putLong("utc_observed", time)
            .putDouble("lat", latitude)
            .putDouble("lon", longitude)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putLong("max_age_ms", maxAgeMs)
        // A null id leaves the key out, and fromData's getString then gives null back.
        locationId?.let { builder.putString("location", it) }
        return builder.build()
    }

    companion object {
        fun fromData(data: Data): WeatherReportRequest {
            val r = WeatherReportRequest()
            // Only the value 1 reads as overcast; an absent key gives 0, so false.
            r.overcast = data.getInt("overcast", 0) == 1
            r.intervalMillis = data.getInt("keep_ms", 0).toLong()
            r.time = data.getLong("utc_observed", 0)
            r.latitude = data.getDouble("lat", Double.NaN)
            r.longitude = data.getDouble("lon", Double.NaN)
            r.altitude = data.getDouble("altitude", Double.NaN)
            r.accuracy = data.getFloat("accuracy", Float.NaN)
            r.maxAgeMs = data.getLong("max_age_ms", r.maxAgeMs)
            r.locationId = data.getString("location")
            return r
        }
    }
}
