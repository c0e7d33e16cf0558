/*
 * Listens to the moment model only between doStageAdded, which subscribes and refreshes, and
 * doStageRemoved, which unsubscribes. update writes the location name into the location button's
 * text field and a temperature-and-description line into the weather field. The menu button is
 * only built and handed out here.
 */
package app.main.view.screen;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import rs.lib.gl.ui.Button;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.TextField;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;

/** The bar at the top of the main screen, with the location and menu buttons: the location button shows the moment model's location name, with its temperature and sky beside it. */
public class TopBar extends DisplayContainer {
    private final Button locationButton = new Button();
    private final Button menuButton = new Button();
    private final TextField weather = new TextField();
    private final MomentModel model;
    /**
     * Kept in a field so that remove receives the same listener instance that add registered; a
     * fresh lambda would not match it.
     */
    private final EventListener<Event> onModelChange = e -> update();

    public TopBar(MomentModel model) {
        this.model = model;
        name = "topBar";
        locationButton.name = "location";
        addChild(locationButton);
        menuButton.name = "menu";
        addChild(menuButton);
        weather.name = "weather";
        addChild(weather);
    }

    public Button getLocationButton() {
        return locationButton;
    }

    public Button getMenuButton() {
        return menuButton;
    }

    @Override
    protected void doStageAdded() {
        model.onChange.add(onModelChange);
        // Refreshes at once, because changes made while off the stage were not heard.
        update();
    }

    @Override
    protected void doStageRemoved() {
        model.onChange.remove(onModelChange);
    }

    private void update() {
        LocationInfo info = model.location.getInfo();
        // Missing location info gives an empty label rather than a null text.
        locationButton.getTextField().setText(info == null ? "" : info.getName());
        MomentWeatherData w = model.weather;
        // Without weather the field is emptied, so an old reading does not linger. With weather,
        // the temperature and the description are joined by a comma and a space.
        weather.setText(w.getHave() ? WeatherFormatKt.temperature(w, false, false) + ", " + WeatherFormatKt.description(w) : "");
    }
}
