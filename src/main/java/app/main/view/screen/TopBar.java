package app.main.view.screen;

import rs.lib.gl.ui.Button;
import rs.lib.mp.display.DisplayContainer;

/** The bar at the top of the main screen, with the location button. */
public class TopBar extends DisplayContainer {
    private final Button locationButton = new Button();

    public TopBar() {
        name = "topBar";
        locationButton.name = "location";
        addChild(locationButton);
    }

    public Button getLocationButton() {
        return locationButton;
    }
}
