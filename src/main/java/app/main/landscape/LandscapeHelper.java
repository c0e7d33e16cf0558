/*
 * Keeps only a reference to the app controller, fixed at construction.
 */
package app.main.landscape;

import app.main.AppController;

/** The landscape follow-ups of the app's controller. */
public class LandscapeHelper {
    private final AppController app;

    public LandscapeHelper(AppController app) {
        this.app = app;
    }
}
