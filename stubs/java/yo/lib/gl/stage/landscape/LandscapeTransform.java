// Stand-in for the landscape engine's view transform (the engine is not rebuilt): its pan and scale.
package yo.lib.gl.stage.landscape;

import rs.lib.mp.geom.Point;

public class LandscapeTransform {
    public Point pan;
    public float scale;
}
