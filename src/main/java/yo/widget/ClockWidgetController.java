/*
 * Drives one clock widget. onAttach subscribes to the moment model and starts the clock part, and
 * onDetach undoes both. Every change, resize or attach ends in requestUpdate, and updateWidget
 * rebuilds the views from scratch each time. The finished views go straight to the
 * AppWidgetManager when the clock part is hidden; otherwise the clock part receives them.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RemoteViews;

import lib.core.android.util.IconStyles;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.widget.clock.ClockSmallWidget;
import yo.widget.clock.data.ClockWidgetData;
import yo.widget.clock.info.ClockLayoutData;
import yo.widget.clock.info.ClockWidgetLayout;
import yo.widget.forecast.layout.WidgetCellBase;

/**
 * The clock widget: ClockSmallWidget builds its views from the location's moment model and weather,
 * ClockWidgetPart sets the time and ticks each minute, ClockWidgetLayout sizes the date and location
 * to the widget's size.
 */
public class ClockWidgetController extends WidgetController {
    private final ClockWidgetPart clockPart = new ClockWidgetPart(this);
    /**
     * Kept in a field so onDetach removes the same listener that onAttach added.
     */
    private final EventListener<Event> modelListener = e -> requestUpdate();
    private final ClockWidgetLayout layout;

    public ClockWidgetController(Context context, WidgetInfo info) {
        super(context, info, "ClockWidgetController");
        layout = new ClockWidgetLayout(context);
    }

    /** The launcher resized the widget. */
    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        WidgetOptions size = new WidgetOptions(options);
        // Portrait takes the minimum width and maximum height, landscape the maximum width and
        // minimum height; updateWidget picks the same pair.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The layout gets pixels, while ClockSmallWidget.setSize below gets the raw dp values.
        layout.onSizeChanged(IconStyles.dpToPx(context, portrait ? size.minWidth : size.maxWidth), IconStyles.dpToPx(context, portrait ? size.maxHeight : size.minHeight));
        requestUpdate();
    }

    @Override
    protected void onAttach() {
        widgetModel.getMomentModel().onChange.add(modelListener);
        clockPart.onStart();
        requestUpdate();
    }

    @Override
    protected void onDetach() {
        widgetModel.getMomentModel().onChange.remove(modelListener);
        clockPart.onStop();
    }

    @Override
    protected void updateWidget() {
        ClockSmallWidget clock = new ClockSmallWidget(widgetModel.getMomentModel());
        clock.setConfig(getStyle());
        clock.setShowButton(isInteractive);
        clock.setDimmed(isPaused);
        WidgetOptions size = new WidgetOptions(getOptionsBundle());
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        clock.setSize(portrait ? size.minWidth : size.maxWidth, portrait ? size.maxHeight : size.minHeight, portrait);
        WidgetCellBase cell = clock.createRemoteViews();
        // With no cell the update stops and the widget keeps its previous views.
        if (cell == null) return;
        layout.setMoment(widgetModel.getMomentModel());
        // The cell is cast to ClockWidgetData to take the date pattern and text size that the
        // layout computed from the current moment and last size.
        ClockLayoutData data = layout.buildLayoutData();
        ((ClockWidgetData) cell).setDatePattern(data.datePattern);
        ((ClockWidgetData) cell).setDateTextSize(data.dateTextSize);
        RemoteViews views = cell.createViews();
        if (clockPart.hidden) AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
        else clockPart.updateContent(views);
    }
}
