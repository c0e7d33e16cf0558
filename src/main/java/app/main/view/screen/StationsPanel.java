/*
 * Starts hidden with open false. open sets both together, and nothing here closes it, so once
 * opened it stays visible.
 */
package app.main.view.screen;

import rs.lib.mp.display.DisplayContainer;

/** The main screen's panel of weather stations near the location; hidden until opened. */
public class StationsPanel extends DisplayContainer {
    private boolean open;

    public StationsPanel() {
        name = "stations";
        setVisible(false);
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
        setVisible(true);
    }
}
