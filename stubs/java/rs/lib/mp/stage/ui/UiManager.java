// Stand-in for the GL stage's UI manager (the engine is not rebuilt): the density and the theme the controls read.
package rs.lib.mp.stage.ui;

import rs.lib.gl.ui.RsThemeImpl;

public class UiManager {
    private final float density;
    private final RsThemeImpl theme = new RsThemeImpl();

    public UiManager(float density) { this.density = density; }

    public RsThemeImpl getTheme() { return theme; }
    public float getDensity() { return density; }
    public float getDpiScale() { return density; }
    public float getScale() { return density; }
}
