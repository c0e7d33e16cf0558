/*
 * Holds the shared references the stage's panels work with: the app controller, the stage and an
 * optional UI container, plus an int view mode. apply and invalidate both only invalidate the
 * stage, so a mode set through setMode shows only after one of them runs.
 */
package yo.widget.forecast2;

import app.main.AppController;
import rs.lib.mp.display.Stage;
import yo.lib.gl.stage.YoStage;

/**
 * What the stage's panels and the share work with: the app controller, the stage and the landscape
 * stage on it, and the view mode (0 the screen, 1 a screenshot, 2 a square screenshot).
 */
public class WidgetContext {
    private final AppController controller;
    private final Stage stage;
    private int mode;

    public WidgetContext(AppController controller, Stage stage) {
        this.controller = controller;
        this.stage = stage;
    }

    public AppController getController() {
        return controller;
    }

    public Stage getStage() {
        return stage;
    }

    public YoStage getYostage() {
        // Read through the controller's render holder on each call, so the stage view must exist
        // by then.
        return controller.getRenderHolder().stageView.yoStage;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        // Only stores the value; call apply to relayout.
        mode = value;
    }

    /** Lays the stage out for the current mode. */
    public void apply() {
        stage.invalidate();
    }

    private rs.lib.mp.display.DisplayContainer uiContainer;

    /** The container that the panels' controls are added to: the screen, once it is built, else the stage. */
    public rs.lib.mp.display.DisplayContainer getUiContainer() {
        // Before setUiContainer runs, or after it is passed null, controls go onto the stage
        // itself.
        return uiContainer != null ? uiContainer : stage;
    }

    public void setUiContainer(rs.lib.mp.display.DisplayContainer value) {
        uiContainer = value;
    }

    public void invalidate() {
        stage.invalidate();
    }
}
