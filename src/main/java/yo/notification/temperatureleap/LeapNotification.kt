package yo.notification.temperatureleap

/** What the temperature-leap notification shows, filled by TemperatureLeapNotifier. */
class LeapNotification(
    var iconRes: Int = 0,
    var color: Int = 0,
    var forecastIconRes: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var forecastText: String? = null
)
