// Stand-in for the GL UI controller (the engine is not rebuilt): the root of the UI tree.
package rs.lib.mp.ui;

import rs.lib.mp.display.DisplayContainer;

public class UiController {
    private static final UiController instance = new UiController();
    private final DisplayContainer root = new DisplayContainer();

    public static UiController get() { return instance; }

    public DisplayContainer getRoot() { return root; }
}
