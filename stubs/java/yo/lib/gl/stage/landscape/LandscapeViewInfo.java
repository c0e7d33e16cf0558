// Stand-in for the landscape engine's view info (the engine is not rebuilt).
package yo.lib.gl.stage.landscape;

public class LandscapeViewInfo {
    private final LandscapeViewManifest manifest = new LandscapeViewManifest();

    public LandscapeViewManifest getManifest() { return manifest; }

    /** How the landscape is framed in one screen orientation. */
    public static class OrientationInfo {
        public LandscapeTransform transform;
    }
}
