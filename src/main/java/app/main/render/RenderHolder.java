/*
 * Creates one stage at the display's density, a renderer for that stage and a widget context over
 * it, all fixed for the holder's lifetime. glView and waitScreen are public slots filled from
 * outside. attachStage wraps the stage in a new StageView. dispose clears the view and the stage
 * view, while the stage and renderer remain.
 */
package app.main.render;

import android.util.Size;

import app.main.AppController;
import app.main.gl.AppGlView;
import lib.base.render.PixiRenderer;
import rs.lib.mp.display.Stage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.gl.stage.YoStage;
import yo.widget.forecast2.WidgetContext;

/** Holds what the main screen renders: the surface view, the stage with its renderer, the wait screen and the stage view. */
public class RenderHolder {
    /** The landscape stage as the stage shows it. */
    public static class StageView {
        private final Stage stage;
        public YoStage yoStage;

        StageView(Stage stage) {
            this.stage = stage;
        }

        public Stage getStage() {
            return stage;
        }

        public void invalidate() {
            stage.invalidate();
        }
    }

    private final AppController app;
    public AppGlView glView;
    public WaitScreen waitScreen;
    public StageView stageView;
    private final Stage stage;
    private final PixiRenderer renderer;
    public final WidgetContext widgetContext;

    public RenderHolder(AppController app) {
        this.app = app;
        // Android's density factor, e.g. 2.0 on a 320 dpi screen, is passed to the stage once and
        // never updated afterwards.
        stage = new Stage(app.getContext().getResources().getDisplayMetrics().density);
        renderer = new PixiRenderer(stage);
        widgetContext = new WidgetContext(app, stage);
    }

    /** The size of the surface, in pixels. */
    public Size getSize() {
        // Reads glView, so calling this before the view is set or after dispose throws
        // NullPointerException.
        return new Size(glView.getWidth(), glView.getHeight());
    }

    public Stage getStage() {
        return stage;
    }

    public PixiRenderer getRenderer() {
        return renderer;
    }

    public void attachStage() {
        // Each call replaces the stage view, so a yoStage set on an earlier one is no longer
        // reachable from here.
        stageView = new StageView(stage);
    }

    public void dispose() {
        stageView = null;
        glView = null;
    }
}
