/*
 * Holds the clock widget's values, filled through setters, and createViews turns them into one
 * RemoteViews of the inherited layoutId. Null texts and click intents are skipped, so the layout's
 * own values stay. The clock's time, AM/PM, date, location name, temperature and wind all take the
 * inherited textColor. The weather icon, wind and configuration button are shown or hidden from
 * their own flags.
 */
package yo.widget.clock.data;

import android.app.PendingIntent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.IconStyler;
import yo.widget.forecast.layout.WidgetCellBase;
import yo.widget.views.ViewHelper;

/** The clock widget's content, made into its layout's RemoteViews. */
public class ClockWidgetData extends WidgetCellBase {
    /**
     * A drawable resource for widget_background.
     */
    public int background;
    /**
     * RGB only; createViews forces the tint opaque.
     */
    public int color;
    /**
     * From 0 to 1, applied as the background's alpha.
     */
    public float alpha;
    private String time;
    private String amPm;
    private boolean amPmVisible;
    private String date;
    private String timeZone;
    private String datePattern;
    private int clockSize;
    private int amPmSize;
    private int dateTextSize;
    private String title;
    private String temperature;
    private String wind;
    private boolean weatherVisible;
    private String iconStyle;
    private int icon;
    private boolean compact;
    /**
     * From 0 to 255; the default 255 leaves the button fully visible.
     */
    private int buttonAlpha = 255;
    /**
     * The three click intents stay unset on the views when null.
     */
    private PendingIntent widgetClick;
    private PendingIntent clockClick;
    private PendingIntent calendarClick;
    private Bundle topExtras;
    private Bundle bottomExtras;

    @Override
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setImageViewResource(R.id.widget_background, background);
        // The tint is made opaque, so transparency comes only from alpha: 0x336699 becomes
        // 0xff336699.
        ViewHelper.setTintColor(views, R.id.widget_background, 0xff000000 | color);
        // alpha 0.6 gives round(153.0) = 153 of 255.
        ViewHelper.setAlpha(views, R.id.widget_background, Math.round(alpha * 255));
        // When time is null the call is skipped, and the layout's own text stays.
        if (time != null) views.setTextViewText(R.id.clock, time);
        views.setViewVisibility(R.id.ampm, amPmVisible ? View.VISIBLE : View.GONE);
        if (amPm != null) views.setTextViewText(R.id.ampm, amPm);
        // setTimeZone, setFormat12Hour and setFormat24Hour are TextClock methods, so the date view
        // must be a TextClock or applying the views fails.
        if (timeZone != null) views.setString(R.id.date, "setTimeZone", timeZone);
        if (datePattern != null) {
            // The same pattern is set for both modes, so the device's 12/24-hour setting does not
            // change the date.
            views.setCharSequence(R.id.date, "setFormat12Hour", datePattern);
            views.setCharSequence(R.id.date, "setFormat24Hour", datePattern);
        }
        if (date != null) views.setTextViewText(R.id.date, date);
        ViewHelper.setTextSize(views, R.id.clock, clockSize);
        ViewHelper.setTextSize(views, R.id.ampm, amPmSize);
        // 0, the default, keeps the layout's own sizes for the date and the location name.
        if (dateTextSize > 0) {
            ViewHelper.setSecondaryTextSize(views, R.id.date, dateTextSize);
            ViewHelper.setSecondaryTextSize(views, R.id.location_name, dateTextSize);
        }
        // Title and temperature are set even when null, which empties those views.
        views.setTextViewText(R.id.location_name, title);
        views.setTextViewText(R.id.temperature, temperature);
        views.setTextViewText(R.id.wind_speed, wind);
        // Without a wind text, the wind view is removed from the layout.
        views.setViewVisibility(R.id.wind_speed, wind == null ? View.GONE : View.VISIBLE);
        int[] texts = {R.id.clock, R.id.ampm, R.id.date, R.id.location_name, R.id.temperature, R.id.wind_speed};
        for (int id : texts) views.setTextColor(id, textColor);
        views.setViewVisibility(R.id.weather_icon, weatherVisible ? View.VISIBLE : View.GONE);
        // The icon style is applied only while the icon is shown.
        if (weatherVisible) IconStyler.applyIconStyle(views, R.id.weather_icon, iconStyle, icon);
        views.setViewVisibility(R.id.btn_configuration, compact ? View.GONE : View.VISIBLE);
        // 255 gives 1.0 and 128 gives about 0.5.
        views.setFloat(R.id.btn_configuration, "setAlpha", buttonAlpha / 255f);
        if (widgetClick != null) views.setOnClickPendingIntent(R.id.widget_background, widgetClick);
        if (clockClick != null) views.setOnClickPendingIntent(R.id.clock, clockClick);
        if (calendarClick != null) views.setOnClickPendingIntent(R.id.date, calendarClick);
        return views;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAmPm(String amPm) {
        this.amPm = amPm;
    }

    public void setAmPmVisible(boolean visible) {
        this.amPmVisible = visible;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** A zone such as "GMT+3" that the date follows. */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    /** dp */
    public void setClockSize(int clockSize) {
        this.clockSize = clockSize;
    }

    /** dp */
    public void setAmPmSize(int amPmSize) {
        this.amPmSize = amPmSize;
    }

    /** px, of the date and the location name */
    public void setDateTextSize(int dateTextSize) {
        this.dateTextSize = dateTextSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public void setWeatherVisible(boolean weatherVisible) {
        this.weatherVisible = weatherVisible;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setButtonAlpha(int buttonAlpha) {
        this.buttonAlpha = buttonAlpha;
    }

    public void setWidgetClick(PendingIntent click) {
        this.widgetClick = click;
    }

    public void setClockClick(PendingIntent click) {
        this.clockClick = click;
    }

    public void setCalendarClick(PendingIntent click) {
        this.calendarClick = click;
    }

    public void setTopExtras(Bundle extras) {
        this.topExtras = extras;
    }

    public void setBottomExtras(Bundle extras) {
        this.bottomExtras = extras;
    }
}
