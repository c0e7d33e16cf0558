package yo.notification.temperatureleap

/** Today's and tomorrow's temperatures of a leap, and the time between the two readings (ms). */
class TemperatureForecast(val todayTemperature: Float, val tomorrowTemperature: Float, val interval: Long)
