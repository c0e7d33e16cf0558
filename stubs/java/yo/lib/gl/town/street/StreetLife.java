// Stand-in for the landscape engine's street life (the engine is not rebuilt): the view creatures walk in.
package yo.lib.gl.town.street;

import yo.lib.gl.stage.landscape.LandscapeView;

public class StreetLife {
    public final LandscapeView view;
    public final Object projector = new Object();
    public float identityVolumeZ = Float.NaN;

    public StreetLife(LandscapeView view) {
        this.view = view;
    }
}
