/*
 * A hook the forecast view's owner implements; ForecastView calls setupViews last, after all cells
 * are added.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

/** The forecast view's owner: it adds its own views and controls to the forecast's views. */
public interface ForecastViewListener {
    void setupViews(RemoteViews views);

    void onRefresh();
}
