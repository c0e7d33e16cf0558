// Stand-in for the landscape engine's load task factory (the engine is not rebuilt).
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTaskFactory {
    public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
        return new LandscapeLoadTask(stage, landscapeId);
    }
}
