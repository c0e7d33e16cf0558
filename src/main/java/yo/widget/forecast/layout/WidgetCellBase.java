/*
 * Holds the shared state of one RemoteViews part (layout id, text colour and backdrop) and leaves
 * building the views to subclasses.
 */
package yo.widget.forecast.layout;

import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.host.App;

/** One part of a widget's views: its layout, colours and backdrop, made into RemoteViews. */
public abstract class WidgetCellBase {
    /**
     * Taken when the cell is constructed, so the App instance must exist before any cell is
     * created.
     */
    protected final Context context = App.getInstance().getContext();
    /**
     * Stays 0 until setLayout; InspectorCellData then uses its default layout.
     */
    protected int layoutId;
    public int textColor = 0xffffffff;
    public float backdropAlpha = 1f;
    public int backdropColor;
    public int backdropImage = R.drawable.widget_rect_background;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews createViews();
}
