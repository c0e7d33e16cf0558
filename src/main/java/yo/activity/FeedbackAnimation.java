/*
 * A named display container that, on start, takes itself off whatever container holds it.
 */
package yo.activity;

import rs.lib.mp.display.DisplayContainer;

/** The thank-you animation shown on the stage after a weather report; it removes itself once started. */
public class FeedbackAnimation extends DisplayContainer {
    public FeedbackAnimation() {
        name = "feedback";
    }

    public void start() {
        // Does nothing while it isn't inside a container.
        if (parent != null) {
            parent.removeChild(this);
        }
    }
}
