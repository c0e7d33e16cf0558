/*
 * Builds a LeapNotification from a TemperatureForecast by comparing tomorrow's temperature with
 * today's to choose rise or fall icons, a highlight color, a title and a description. Callers set
 * the leap data, suffix and scale, then call build, which starts a fresh notification and runs the
 * four apply steps on it. Without leap data every step returns early, so build returns a default
 * notification.
 */
package yo.notification.temperatureleap;

import android.graphics.Color;

import app.weather.cache.WeatherFormatKt;

import rs.lib.mp.DebugConfig;

import rs.lib.mp.locale.RsLocale;

import rs.lib.mp.time.TimeUtils;

import yo.app.R;

public final class TemperatureLeapNotifier {
    private float scale;
    private TemperatureForecast leapData;
    // Built with every constructor argument left at its default
    private LeapNotification notification = new LeapNotification();
    private String suffix = "?";

    private final void applyIconAndColor() {
        int iconRes;

        TemperatureForecast forecast = leapData;

        if (forecast == null) {
            return;
        }

        iconRes = R.drawable.ic_tem_rise_notification;
        // Equal temperatures keep the rise icon; only a strict drop switches to the fall icon.
        if (forecast.getTomorrowTemperature() < forecast.getTodayTemperature()) {
            iconRes = R.drawable.ic_tem_fall_notification;
        }
        float tomorrowTemperature = forecast.getTomorrowTemperature();
        float todayTemperature = forecast.getTodayTemperature();
        // A drop is highlighted only when tomorrow is also below zero, e.g. 3 to -2 qualifies but
        // 8 to 4 does not.
        boolean significantCooling = tomorrowTemperature < todayTemperature && forecast.getTomorrowTemperature() < 0;
        // Warming needs tomorrow at 25 or more, e.g. 22 to 26 qualifies while 20 to 24 does not.
        boolean significantWarming = forecast.getTomorrowTemperature() > forecast.getTodayTemperature() && forecast.getTomorrowTemperature() >= 25;
        // With the flag on, any warming above zero is highlighted too
        boolean debugWarming = DebugConfig.enabled && forecast.getTomorrowTemperature() > forecast.getTodayTemperature() && forecast.getTomorrowTemperature() > 0;
        boolean giveAttention = debugWarming || significantWarming;

        int defaultColor = Color.parseColor("#8b9faf");
        int color = defaultColor;
        // Cooling and warming need opposite comparisons, so at most one holds; neither leaves the
        // grey default.
        if (significantCooling) {
            color = Color.parseColor("#54a0c7");
        } else if (giveAttention) {
            color = Color.parseColor("#e88f5f");
        }
        notification.setIconRes(iconRes);
        notification.setColor(color);
    }

    private final void applyTitle() {
        TemperatureForecast forecast = leapData;

        if (forecast == null) {
            return;
        }
        String title;
        // Yields a title like "About <temperature> <suffix>", and the suffix stays "?" until
        // setSuffix is called.
        title = WeatherFormatKt.formatTemperature(forecast.getTomorrowTemperature(), true, true);

        StringBuilder sb;
        sb = new StringBuilder();

        sb.append(RsLocale.format("About {0}", title));
        sb.append(" ");
        sb.append(suffix);
        notification.setTitle(sb.toString());
    }

    private final void applyDescription() {
        String description;
        TemperatureForecast forecast = leapData;

        if (forecast == null) {
            return;
        }

        // Scales the forecast interval by scale, which is zero until setScale is called; a null
        // result leaves the description untouched.
        description = TimeUtils.formatWeather(TimeUtils.scaleWeather(forecast.getInterval(), scale));
        if (description != null) {
            notification.setDescription(description);
        }
    }

    private final void applyForecastText() {
        int iconRes;
        String text;
        TemperatureForecast forecast = leapData;

        if (forecast == null) {
            return;
        }

        text = RsLocale.translate("Warming expected tomorrow");
        iconRes = R.drawable.ic_tem_rise;
        // Same strict comparison as the icon choice, so a tie reads as warming.
        if (forecast.getTomorrowTemperature() < forecast.getTodayTemperature()) {
            text = RsLocale.translate("Cooling expected tomorrow");
            iconRes = R.drawable.ic_tem_fall;
        }
        notification.setForecastText(text);
        notification.setForecastIconRes(iconRes);
    }

    public final LeapNotification build() {
        // A new instance per call keeps fields from an earlier build from carrying over when leap
        // data is later cleared.
        notification = new LeapNotification();
        applyForecastText();
        applyIconAndColor();
        applyTitle();
        applyDescription();
        return this.notification;
    }

    public final void setSuffix(String value) {
        suffix = value;
    }

    public final void setLeapData(TemperatureForecast leapData) {
        this.leapData = leapData;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }
}
