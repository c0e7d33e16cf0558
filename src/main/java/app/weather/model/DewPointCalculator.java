/*
 * Derives a dew point from a temperature entity and a humidity entity, and is valid only when both
 * inputs carry no error.
 */
package app.weather.model;

import app.yo.data.FloatDataEntity;

public final class DewPointCalculator extends FloatDataEntity {
    private final FloatDataEntity humidity;
    private final FloatDataEntity temperature;

    public DewPointCalculator(FloatDataEntity myTemperature, FloatDataEntity myHumidity) {
        this.temperature = myTemperature;
        this.humidity = myHumidity;
    }

    // Magnus formula
    private final float computeDewPoint(float tempCel, float rh) {
        // Example: 20 °C with humidity 0.5 gives b = 1.3404 + ln 0.5 = 0.6473, so the dew point is
        // 237.7 × 0.6473 / (17.271 − 0.6473) ≈ 9.3 °C.
        float e = (float) 17.271d;
        float t = (float) 237.7d;
        double d = e * tempCel / (tempCel + t);
        double log = Math.log((double) rh);
        float b = (float) (d + log);
        return (t * b) / (e - b);
    }

    public final void update() {
        // Marked not provided first, so an early return leaves the value flagged as unavailable.
        this.error = "notProvided";
        FloatDataEntity floatDataEntity = this.temperature;
        if (floatDataEntity.error != null) {
            return;
        }
        if (this.humidity.error != null) {
            return;
        }
        setFloatValue(computeDewPoint(floatDataEntity.getFloatValue(), this.humidity.getFloatValue()));
        this.error = null;
        this.source = this.temperature.source;
    }
}
