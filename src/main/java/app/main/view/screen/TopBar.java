package app.main.view.screen;

import rs.lib.gl.ui.Button;
import rs.lib.mp.display.DisplayContainer;

/** The bar at the top of the main screen, with the location and menu buttons. */
public class TopBar extends DisplayContainer {
    private final Button locationButton = new Button();
    private final Button menuButton = new Button();

    public TopBar() {
        name = "topBar";
        locationButton.name = "location";
        addChild(locationButton);
        menuButton.name = "menu";
        addChild(menuButton);
    }

    public Button getLocationButton() {
        return locationButton;
    }

    public Button getMenuButton() {
        return menuButton;
    }
}
