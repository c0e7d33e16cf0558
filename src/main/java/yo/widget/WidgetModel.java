/*
 * Ties a widget's record to a Location and a MomentModel built for it. select resolves the stored
 * location id. If that location's info is not yet in LocationInfoCollection, it downloads the info
 * and calls select again. Once the location is selected, it starts loading current and forecast
 * weather and runs the caller's callback. Every weather change of the location is forwarded to the
 * widget weather controller as a WeatherLoadEvent, until dispose removes the listener.
 */
package yo.widget;

import app.core.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.App;
import yo.host.WeatherLoadEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;

/**
 * What a widget shows: its WidgetInfo, its location and the location's moment model. The location
 * is selected once its info is known (downloaded first when it is not), then its weather is loaded
 * through the host's weather path, and each weather change is handed on as a WeatherLoadEvent.
 */
public class WidgetModel {
    private final WidgetInfo info;
    private final Location location;
    private final MomentModel momentModel;
    /**
     * Fires on every weather change, but forwards only once the location has an id, and the event
     * carries that id.
     */
    private final EventListener<Event> weatherListener = e -> {
        String id = getLocation().getId();
        if (id != null) App.getInstance().getWidgetWeatherController().onWeatherLoad.dispatch(new WeatherLoadEvent(id));
    };

    public WidgetModel(WidgetInfo info) {
        this.info = info;
        location = new Location(App.getInstance().getLocationManager(), "widget");
        // The second argument holds the widget id, for example "widget42" for widget 42.
        momentModel = new MomentModel(location, "widget" + info.id);
        // Stays subscribed until dispose removes it.
        location.weather.onChange.add(weatherListener);
    }

    public WidgetInfo getWidgetInfo() {
        return info;
    }

    public WidgetInfo getProvider() {
        return info;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /** Selects the widget's location, then loads its weather and runs onReady. */
    public void select(Runnable onReady) {
        LocationManager manager = App.getInstance().getLocationManager();
        String resolvedId = manager.resolveId(info.locationId);
        // A location with unknown info cannot be selected yet. The info is downloaded first, and
        // select runs again, this time finding it.
        if (LocationInfoCollection.geti().getOrNull(resolvedId) == null) {
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(resolvedId), manager);
            task.onFinishSignal.add(e -> {
                // Retries only on success and while the location is alive. A failed download
                // leaves the widget unselected, and onReady is never called.
                if (task.isSuccess() && !location.isDisposed()) select(onReady);
                else AppLog.warn("WidgetModel", "no info for " + resolvedId + ", widget " + info.id + " stays as it is");
            });
            task.start();
            return;
        }
        // The stored id, not the resolved one, is passed to location.select.
        location.select(info.locationId, () -> {
            location.weather.current.loadWeather(false);
            location.weather.forecast.loadWeather(false);
            // onReady runs after both weather loads have been requested.
            onReady.run();
        });
    }

    public void dispose() {
        location.weather.onChange.remove(weatherListener);
        momentModel.dispose();
        location.dispose();
    }
}
