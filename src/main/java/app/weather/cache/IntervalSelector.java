package app.weather.cache;

import java.util.List;

public final class IntervalSelector {
    public static final IntervalSelector INSTANCE = new IntervalSelector();

    private IntervalSelector() {
    }

    public static final int precipitationPriority(String str) {
        if (str == null) {
            return 1;
        }
        switch (str.hashCode()) {
            case 3194844:
                return !str.equals("hail") ? 1 : 2;
            case 3492756:
                return !str.equals("rain") ? 1 : 2;
            default:
                return 1;
        }
    }

    /**
     * Priority ranks thunder 3, rain or hail 2, everything else 1; a null mode counts as 1.
     */
    public static final WeatherInterval pickInterval(List<WeatherInterval> list) {
        // Precondition: the list must be non-empty.
        if (!(!list.isEmpty())) {
            throw new IllegalStateException("List empty".toString());
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        int size = list.size();
        WeatherInterval weatherInterval = null;
        for (int i10 = 0; i10 < size; i10++) {
            WeatherInterval weatherInterval2 = list.get(i10);
            if (weatherInterval != null) {
                int intervalPriority = INSTANCE.intervalPriority(weatherInterval.getWeather());
                int intervalPriority2 = INSTANCE.intervalPriority(weatherInterval2.getWeather());
                boolean z10 = weatherInterval.getWeather().conditions.precipitation.isRain() || weatherInterval.getWeather().conditions.precipitation.isSnow() || weatherInterval.getWeather().conditions.precipitation.isHail();
                // On equal priority, a later interval replaces the current pick only when the pick
                // has rain, snow or hail and the later one has a higher rate.
                if (intervalPriority2 == intervalPriority && z10 && ValueComparator.compare(weatherInterval.getWeather().conditions.precipitation.rate, weatherInterval2.getWeather().conditions.precipitation.rate) < 0) {
                    weatherInterval = weatherInterval2;
                }
                // A strictly higher priority always wins; with equal priority the earlier interval
                // is kept unless the rate rule above replaced it.
                if (intervalPriority2 <= intervalPriority) {
                    continue;
                }
            }
            weatherInterval = weatherInterval2;
        }
        return weatherInterval;
    }

    private final int intervalPriority(MomentWeatherData momentWeatherData) {
        if (momentWeatherData.conditions.thunderstorm.getHave()) {
            return 3;
        }
        return precipitationPriority(momentWeatherData.conditions.precipitation.mode);
    }
}
