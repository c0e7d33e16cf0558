// Stand-in for the GL stage (the engine is not rebuilt): the root of the display tree, with the screen density and the UI manager; validating it lays the tree out, nothing is drawn.
package rs.lib.mp.display;

import rs.lib.mp.stage.ui.UiManager;

public class Stage extends DisplayContainer {
    private final UiManager uiManager;
    private final Metrics metrics;

    public Stage(float density) {
        uiManager = new UiManager(density);
        metrics = new Metrics(density);
        myStage = this;
    }

    public UiManager getUiManager() { return uiManager; }

    public Metrics getMetrics() { return metrics; }

    private int backgroundColor;
    private Object renderer;
    private final lib.base.render.ui.ProgressRenderer uiRenderer = new lib.base.render.ui.ProgressRenderer();
    private final rs.lib.mp.text.font.FontManager fontManager = new rs.lib.mp.text.font.FontManager();

    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int value) { backgroundColor = value; }
    public Object getRenderer() { return renderer; }
    public void setRenderer(Object value) { renderer = value; }
    public Object getUiRenderer() { return uiRenderer; }
    public rs.lib.mp.text.font.FontManager getFontManager() { return fontManager; }

    public static class Metrics {
        private final float density;

        Metrics(float density) { this.density = density; }

        public float getDensity() { return density; }
    }
}
