/*
 * Computes a feels-like temperature from temperature, humidity and wind entities, unless a
 * provided apparent value overrides it. update picks wind chill at or below 10 °C, a heat index at
 * or above 20 °C, and the plain temperature in between. A computed result goes both to the entity
 * value and to the public feelsLike field.
 */
package app.weather.model;

import app.yo.data.FloatDataEntity;

public final class FeelsLikeTemperature extends FloatDataEntity {
    private final FloatDataEntity apparent;
    private final FloatDataEntity humidity;
    private final FloatDataEntity temperature;
    private final Wind wind;
    public float feelsLike;

    public FeelsLikeTemperature(FloatDataEntity temperature, FloatDataEntity humidity, Wind wind) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
        this.feelsLike = Float.NaN;
        this.apparent = new FloatDataEntity();
    }

    private final float computeHeatIndex() {
        float t = this.temperature.getFloatValue();
        float rh = this.humidity.getFloatValue();
        // Humidity is read as a 0–1 fraction; rh2 is the same value in percent, used by the 40%
        // threshold and by the Fahrenheit regression.
        float rh2 = 100 * rh;
        if (t < 20.0f) {
            return t;
        }
        if (rh2 < 40.0f) {
            return t;
        }
        if (t < 27) {
            // apparent temperature from the water vapour pressure
            double myHumidity = rh;
            double myTemperature = t;
            float e = (float) (myHumidity * 6.105d * Math.exp((17.27d * myTemperature) / (237.7d + myTemperature)));
            double d = (double) e;
            // Example: 25 °C at humidity 0.5 gives a vapour pressure of about 15.79, so 25 × 0.567
            // + 15.79 × 0.393 + 3.94 ≈ 24.3 °C.
            return (float) (myTemperature * 0.567d + d * 0.393d + 3.94d);
        }
        // heat index regression, computed in Fahrenheit
        double tf = (float) ((((double) t) * 1.8d) + 32.0d);
        double d2 = (double) rh2;
        double a2 = (2.04901523d * tf) + -42.379d + (10.14333127d * d2) - (0.22475541d * tf * d2)
                - (Math.pow(10.0d, -3.0d) * 6.83783d * Math.pow(tf, 2.0d))
                - (Math.pow(10.0d, -2.0d) * 5.481717d * Math.pow(d2, 2.0d));
        double pow = Math.pow(10.0d, -3.0d) * 1.22874d * Math.pow(tf, 2.0d);
        double pow2 = Math.pow(10.0d, -4.0d) * 8.5282d;
        double d3 = (float) (a2 + (pow * d2) + (pow2 * tf * Math.pow(d2, 2.0d))
                - (Math.pow(10.0d, -6.0d) * 1.99d * Math.pow(tf, 2.0d) * Math.pow(d2, 2.0d))) - 32;
        return (float) (d3 / 1.8d);
    }

    private final float computeWindChill() {
        float t = this.temperature.getFloatValue();
        // Gusts are preferred; the sustained speed is used only when the gust value is NaN.
        float wind2 = this.wind.gusts.getFloatValue();
        if (Float.isNaN(wind2)) {
            wind2 = this.wind.speed.getFloatValue();
        }
        // m/s to km/h
        float wind3 = Math.abs(wind2) / 1000;
        float km_h = wind3 * 3600;
        if (t > 10.0f) {
            return t;
        }
        if (km_h <= 4.8f) {
            return t;
        }
        double myTemperature = (double) t;
        double myWind = (double) km_h;
        // Example: 0 °C and 10 m/s (36 km/h) give 36^0.16 ≈ 1.774, so 13.12 − 11.37 × 1.774 ≈
        // −7.05 °C.
        double d = (((0.6215d * myTemperature) + 13.12d) - (Math.pow(myWind, 0.16d) * 11.37d)) + (myTemperature * 0.3965d * Math.pow(myWind, 0.16d));
        return (float) d;
    }

    @Override
    public void reset() {
        super.reset();
        this.apparent.reset();
    }

    public final FloatDataEntity getApparent() {
        return this.apparent;
    }

    public final void copyFrom(FeelsLikeTemperature p) {
        super.copyFromFloat(p);
        this.apparent.copyFromFloat(p.apparent);
    }

    public final void update() {
        this.error = "notProvided";
        setFloatValue(Float.NaN);
        // A provided apparent value wins, and its error and source are copied along with it,
        // bypassing the calculations.
        if (this.apparent.isProvided()) {
            setFloatValue(this.apparent.getFloatValue());
            FloatDataEntity floatDataEntity = this.apparent;
            this.error = floatDataEntity.error;
            this.source = floatDataEntity.source;
            return;
        }
        // With a temperature error the entity stays not provided, with a NaN value.
        if (this.temperature.error == null) {
            this.feelsLike = this.temperature.getFloatValue();
            float f = this.feelsLike;
            if (f <= 10.0f) {
                // A missing wind or humidity input returns early. This leaves the value NaN and
                // the error set, even though feelsLike already holds the raw temperature.
                if (this.wind.speed.error != null) {
                    return;
                }
                f = computeWindChill();
            } else if (f >= 20.0f) {
                if (this.humidity.error != null) {
                    return;
                }
                f = computeHeatIndex();
            }
            setFloatValue(f);
            this.feelsLike = f;
            this.error = null;
        }
    }
}
