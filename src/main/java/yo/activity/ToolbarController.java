/*
 * Keeps the toolbar's display container and a closed-or-open state. The bar is hidden from
 * construction, addTool appends a labeled button per tool, and open makes the bar visible.
 * AppController puts the container into the screen, and the buttons run their actions on the main
 * thread.
 */
package yo.activity;

import core.lib.RsSystemContext;
import rs.lib.gl.ui.Button;
import rs.lib.mp.display.DisplayContainer;

/**
 * The main screen's toolbar: a bar along the top of the screen with a button for each of the
 * screen's tools (the menu's entries at hand). It is closed at first; open() shows it. Its state
 * tells the location organizer whether the bar takes the top of the screen.
 */
public class ToolbarController {
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEN = 1;
    /** The bar's height, which the organizer leaves to it. */
    public static final int HEIGHT_DP = 48;
    private final DisplayContainer bar = new DisplayContainer();
    private int state = STATE_CLOSED;

    public ToolbarController() {
        bar.name = "toolbar";
        // Hidden until open, where state and visibility change together.
        bar.setVisible(false);
    }

    public DisplayContainer getView() {
        return bar;
    }

    /** A button with the label; its click arrives off the main thread, so the action runs on it. */
    public void addTool(String label, Runnable action) {
        Button button = new Button();
        button.getTextField().setText(label);
        button.onClick.add(e -> RsSystemContext.geti().mainThreadController.post(() -> {
            action.run();
            return null;
        }));
        // Buttons appear in the order addTool is called.
        bar.addChild(button);
    }

    public void open() {
        // Calling it again changes nothing.
        state = STATE_OPEN;
        bar.setVisible(true);
    }

    public int getState() {
        return state;
    }
}
