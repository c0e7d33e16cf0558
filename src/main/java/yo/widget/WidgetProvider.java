/*
 * Receives the system's widget broadcasts and routes them to one WidgetController per widget id.
 * getController creates and starts a controller the first time it is needed, which requires the
 * host to be loaded. onUpdate waits for the host by posting itself again. onDeleted disposes the
 * controller and drops the stored record. Time and time-zone changes go to the app's event bus
 * instead of to any controller.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.core.AppLog;
import rs.lib.mp.event.Event;
import yo.host.App;

/**
 * The base of the widgets' providers: one controller a widget id, started on the first update
 * once the host has loaded, disposed when the widget is deleted. A widget with no WidgetInfo yet
 * gets one on "#home" unless its provider has a configuration activity (which adds it).
 */
public abstract class WidgetProvider extends AppWidgetProvider {
    /**
     * Static, so one map, keyed by widget id alone, serves every provider subclass in the process.
     * It is rebuilt through getController after the process restarts.
     */
    private static final SparseArray<WidgetController> controllers = new SparseArray<>();

    protected abstract WidgetController createController(Context context, WidgetInfo info);

    protected abstract int getKind();

    /**
     * Returning true makes getController leave a widget that has no WidgetInfo alone instead of
     * creating one.
     */
    protected boolean isConfigured() {
        return false;
    }

    public static WidgetController findController(int widgetId) {
        return controllers.get(widgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // the host loads after the process starts: the update waits for it
        if (!App.getInstance().isReady()) {
            // There is no limit: the update posts itself again every second on the main thread
            // until the host is ready.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onUpdate(context, manager, widgetIds), 1000);
            return;
        }
        for (int id : widgetIds) {
            WidgetController controller = getController(context, id);
            if (controller != null) controller.requestUpdate();
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle options) {
        WidgetController controller = getController(context, widgetId);
        if (controller != null) controller.onOptionsChanged(options);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        for (int id : widgetIds) {
            disposeController(id);
            // If the host is not loaded, the stored WidgetInfo stays in the list.
            if (App.getInstance().isReady()) App.getInstance().getModel().getWidgets().remove(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the clocks redraw on the app's event bus when the time or its zone is set
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            // Handled before super, so AppWidgetProvider never sees these two actions. They are
            // dropped if the host is not ready.
            if (App.getInstance().isReady()) App.getInstance().eventBus.dispatch(new Event(intent.getAction()));
            return;
        }
        super.onReceive(context, intent);
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetController controller = controllers.get(id);
        // Only an intent that names a single widget reaches its controller. Broadcasts carrying
        // EXTRA_APPWIDGET_IDS were already handled by super, and a missing id reads as
        // INVALID_APPWIDGET_ID, which no controller is stored under.
        if (controller != null && intent.getExtras() != null && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) controller.onReceive(intent);
    }

    /** Drops a widget's controller, e.g. when its configuration chose another location. */
    public static void disposeController(int widgetId) {
        WidgetController controller = controllers.get(widgetId);
        if (controller == null) return;
        // Removed from the map before dispose, so lookups made during dispose already miss it.
        controllers.remove(widgetId);
        controller.dispose();
    }

    private WidgetController getController(Context context, int widgetId) {
        WidgetController controller = controllers.get(widgetId);
        if (controller != null) return controller;
        if (!App.getInstance().isReady()) {
            AppLog.warn("WidgetProvider", "host not loaded, widget " + widgetId + " not updated");
            return null;
        }
        WidgetManager widgets = App.getInstance().getModel().getWidgets();
        WidgetInfo info = widgets.findWidgetInfo(widgetId);
        if (info == null) {
            if (isConfigured()) return null;
            // A widget without a record gets one on "#home" of this provider's kind, and add saves
            // it.
            info = new WidgetInfo(widgetId, getKind(), "#home");
            widgets.add(info);
        }
        // another kind's widget: its own provider drives it
        if (info.kind != getKind()) return null;
        // Created with the application context, so the controller does not keep the broadcast's
        // context.
        controller = createController(context.getApplicationContext(), info);
        // Stored before start, so findController already finds it while start's selection is
        // pending.
        controllers.put(widgetId, controller);
        controller.start();
        return controller;
    }
}
