/*
 * Chooses one interval out of several by ranking their weather: a thunderstorm ranks 3, a "rain"
 * or "hail" precipitation mode ranks 2, and anything else ranks 1. pickInterval keeps the highest
 * rank, and among equal ranks it may switch to a later interval by comparing precipitation rates.
 */
package app.weather.cache;

import java.util.List;

public final class IntervalSelector {
    public static final IntervalSelector INSTANCE = new IntervalSelector();

    private IntervalSelector() {
    }

    /**
     * Matches only the exact strings "hail" and "rain", which give 2; any other mode, including
     * null, gives 1.
     */
    public static final int precipitationPriority(String mode) {
        if (mode == null) {
            return 1;
        }
        switch (mode.hashCode()) {
            case 3194844:
                return !mode.equals("hail") ? 1 : 2;
            case 3492756:
                return !mode.equals("rain") ? 1 : 2;
            default:
                return 1;
        }
    }

    /**
     * Throws on an empty list. With ranks 1, 3, 2 the result is the second interval, because the
     * third does not beat 3. On a tie the earlier interval stays, unless it is precipitating and
     * ValueComparator.compare of its rate against the newcomer's rate is negative; then the
     * newcomer replaces it.
     */
    public static final WeatherInterval pickInterval(List<WeatherInterval> list) {
        if (!(!list.isEmpty())) {
            throw new IllegalStateException("List empty".toString());
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        int size = list.size();
        WeatherInterval picked = null;
        for (int i = 0; i < size; i++) {
            WeatherInterval candidate = list.get(i);
            if (picked != null) {
                int pickedPriority = INSTANCE.intervalPriority(picked.getWeather());
                int candidatePriority = INSTANCE.intervalPriority(candidate.getWeather());
                boolean pickedIsPrecipitating = picked.getWeather().conditions.precipitation.isRain() || picked.getWeather().conditions.precipitation.isSnow() || picked.getWeather().conditions.precipitation.isHail();
                if (candidatePriority == pickedPriority && pickedIsPrecipitating && ValueComparator.compare(picked.getWeather().conditions.precipitation.rate, candidate.getWeather().conditions.precipitation.rate) < 0) {
                    picked = candidate;
                }
                // Both ranks were taken before any tie switch above, so an equal rank moves on to
                // the next candidate and only a strictly higher rank replaces picked here.
                if (candidatePriority <= pickedPriority) {
                    continue;
                }
            }
            picked = candidate;
        }
        return picked;
    }

    /**
     * A thunderstorm outranks every precipitation mode.
     */
    private final int intervalPriority(MomentWeatherData momentWeatherData) {
        if (momentWeatherData.conditions.thunderstorm.getHave()) {
            return 3;
        }
        return precipitationPriority(momentWeatherData.conditions.precipitation.mode);
    }
}
