/*
 * Links a one-minute Timer to the controller's requestUpdate: start adds the tick listener and
 * starts the timer, and dispose stops it and removes the same listener. apply only hides the
 * button container when the widget is not interactive, and never shows it.
 */
package yo.widget;

import android.view.View;
import android.widget.RemoteViews;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;
import yo.app.R;

/** The inspector's button panel: hidden unless the widget is interactive; redraws each minute so "updated … ago" keeps up. */
public class PanelHelper {
    private final WidgetController controller;
    private final Timer timer = new Timer(60 * 1000L);
    private final EventListener<Event> tick;

    public PanelHelper(WidgetController controller) {
        this.controller = controller;
        tick = e -> controller.requestUpdate();
    }

    public void start() {
        timer.getOnTick().add(tick);
        timer.start();
    }

    public void apply(RemoteViews views) {
        if (!controller.isInteractive) views.setViewVisibility(R.id.buttons_container, View.GONE);
    }

    public void dispose() {
        timer.stop();
        timer.getOnTick().remove(tick);
    }
}
