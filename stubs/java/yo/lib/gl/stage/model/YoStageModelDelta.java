// Stand-in for the GL stage model's change (the engine is not rebuilt): what changed.
package yo.lib.gl.stage.model;

public class YoStageModelDelta {
    public boolean all;
    public boolean light;
}
