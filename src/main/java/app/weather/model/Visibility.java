/*
 * Works out a visibility distance by layering three sources: a fog value, a cloud value and a
 * guess from the attached sky conditions. updateVisibility takes fog first, then cloud (capped at
 * 4500 m under mostly cloudy skies), then the sky guess. It marks visibility unlimited when
 * nothing yields a distance. interpolate blends two visibilities into the fog value and
 * recomputes. setSky must be called before any update that reaches the sky.
 */
package app.weather.model;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

public final class Visibility extends Visibility2 {
    public Visibility2 cloud;
    private Visibility2 fog;
    public WeatherConditions sky;

    public Visibility() {
        Visibility2 visibility2 = new Visibility2();
        this.cloud = visibility2;
        visibility2.reset();
        this.error = "notProvided";
        this.fog = new Visibility2();
        this.fog.reset();
    }

    private final float computeFromSky() {
        float distance;
        WeatherConditions weatherConditions = this.sky;
        if (weatherConditions.error != null) {
            return Float.NaN;
        }
        // Precipitation is checked before fog, and fog before clouds, so rain with a known
        // intensity decides even on a foggy, overcast day.
        float distance2 = visibilityFromPrecipitation();
        if (!Float.isNaN(distance2)) {
            return distance2;
        }
        float distance3 = visibilityFromFog();
        if (!Float.isNaN(distance3)) {
            return distance3;
        }
        String cloudType = this.sky.clouds.getStringValue();
        if (Intrinsics.areEqual("mostlyCloudy", cloudType)) {
            distance = 4500.0f;
        } else if (!Intrinsics.areEqual("overcast", cloudType)) {
            distance = Float.NaN;
        } else {
            distance = 8000.0f;
        }
        return distance;
    }

    private final float visibilityFromFog() {
        WeatherConditions weatherConditions = this.sky;
        String mode = weatherConditions.mist.type;
        // Example: mist type "fog" gives 500 m; any other non-null type gives 2000 m.
        if (mode != null) {
            if (Intrinsics.areEqual("fog", mode)) {
                return 500.0f;
            }
            return Intrinsics.areEqual("haze", mode) ? 2000.0f : 2000.0f;
        }
        return Float.NaN;
    }

    private final float visibilityFromPrecipitation() {
        WeatherConditions weatherConditions = this.sky;
        Precipitation precipitation = weatherConditions.precipitation;
        String mode = precipitation.mode;
        // Mode "no" means no precipitation. Otherwise only the intensity matters: heavy gives 1000
        // m, regular 4000 m, light 8000 m, and anything else NaN.
        if (Intrinsics.areEqual("no", mode)) {
            return Float.NaN;
        }
        String intensity = precipitation.intensity;
        if (intensity != null) {
            // hash codes of "heavy", "light" and "regular"
            int hashCode = intensity.hashCode();
            if (hashCode != 99152071) {
                if (hashCode != 102970646) {
                    if (hashCode == 1086463900 && intensity.equals("regular")) {
                        return 4000.0f;
                    }
                } else if (intensity.equals("light")) {
                    return 8000.0f;
                }
            } else if (intensity.equals("heavy")) {
                return Intrinsics.areEqual("rain", mode) ? 1000.0f : 1000.0f;
            }
        }
        return Float.NaN;
    }

    @Override
    public void reset() {
        super.reset();
        this.cloud.reset();
        this.fog.reset();
    }

    public final void interpolate(Visibility n2, float f) {
        float f1 = getDistance();
        float f2 = n2.getDistance();
        // When both sides are unlimited, only the fog value is set, and the method returns before
        // updateVisibility.
        if (isUnlimited() && n2.isUnlimited()) {
            this.fog.setUnlimited(true);
            return;
        }
        // an unlimited side counts as 50 km
        if (isUnlimited()) {
            f1 = 50000.0f;
        }
        if (n2.isUnlimited()) {
            f2 = 50000.0f;
        }
        // Example: 2000 m blended at f = 0.25 toward an unlimited side gives 2000 + (50000 − 2000)
        // × 0.25 = 14000 m.
        this.fog.setDistance(f1 + ((f2 - f1) * f));
        updateVisibility();
    }

    public final void copyFrom(Visibility visibility) {
        super.copyFrom(visibility);
        // The sky reference is not copied; it stays whatever setSky last set.
        this.fog.copyFrom(visibility.fog);
        this.cloud.copyFrom(visibility.cloud);
    }

    public final void setSky(WeatherConditions weatherConditions) {
        this.sky = weatherConditions;
    }

    public final void updateVisibility() {
        if (this.fog.isProvided()) {
            copyFrom(this.fog);
        } else if (this.cloud.isProvided()) {
            WeatherConditions weatherConditions = this.sky;
            if (Intrinsics.areEqual("mostlyCloudy", weatherConditions.clouds.getStringValue())) {
                float distance = 4500.0f;
                // Example: a cloud distance of 6000 m becomes 4500 m, and a NaN distance also
                // gives 4500 m.
                float dist = this.cloud.getDistance();
                if (!Float.isNaN(dist)) {
                    distance = RangesKt.coerceAtMost(dist, 4500.0f);
                }
                setDistance(distance);
            } else {
                copyFrom(this.cloud);
            }
        } else {
            // A NaN from the sky guess, including from a sky with an error, means unlimited
            // visibility.
            float p1 = computeFromSky();
            if (Float.isNaN(p1)) {
                setUnlimited(true);
            } else {
                setDistance(p1);
            }
        }
    }
}
