/*
 * Turns the inspector cell's fields into RemoteViews. It sets the background, the three texts in
 * one colour, the weather icon when weatherVisible is true, and the root click intent when one is
 * set.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.IconStyler;
import yo.widget.forecast.layout.WidgetCellBase;

/** An inspector cell: temperature, icon, wind and feels-like over its background. */
public class InspectorCellData extends WidgetCellBase {
    public boolean weatherVisible;
    public String iconSet;
    public int iconResId;
    public String wind;
    public String feelsLike;
    public String temperature;
    public PendingIntent clickIntent;
    public int columns;
    public float scale = 1f;
    public int backgroundResId;

    @Override
    public RemoteViews createViews() {
        // A layoutId of 0 falls back to the inspector widget layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId != 0 ? layoutId : R.layout.inspector_widget_layout);
        views.setInt(R.id.widget_background, "setBackgroundResource", backgroundResId);
        views.setTextViewText(R.id.temperature, temperature);
        views.setTextViewText(R.id.wind_speed, wind);
        views.setTextViewText(R.id.feels_like, feelsLike);
        int[] texts = {R.id.temperature, R.id.wind_speed, R.id.feels_like};
        // All three texts share the one textColor from WidgetCellBase.
        for (int id : texts) views.setTextColor(id, textColor);
        // INVISIBLE rather than GONE, so the icon's space stays in the layout.
        views.setViewVisibility(R.id.weather_icon, weatherVisible ? View.VISIBLE : View.INVISIBLE);
        // The icon is styled only when shown, so iconSet and iconResId may be unset otherwise.
        if (weatherVisible) IconStyler.applyIconStyle(views, R.id.weather_icon, iconSet, iconResId);
        // With no intent, the root keeps whatever click handling the layout already gives it.
        if (clickIntent != null) views.setOnClickPendingIntent(R.id.root, clickIntent);
        return views;
    }
}
