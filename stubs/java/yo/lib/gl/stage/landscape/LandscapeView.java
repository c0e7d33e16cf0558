// Stand-in for the landscape engine's view (the engine is not rebuilt): its size, scale, stage model and info.
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.DisplayContainer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeView extends DisplayContainer {
    private final YoStage yostage;
    private final LandscapeViewInfo info;

    public LandscapeView(YoStage yostage, LandscapeViewInfo info) {
        this.yostage = yostage;
        this.info = info;
    }

    public YoStage getYostage() { return yostage; }

    public YoStageModel getStageModel() { return yostage.getModel(); }

    public LandscapeViewInfo getInfo() { return info; }

    public float getPixelsPerMeter() { return 1f; }

    private final yo.lib.gl.stage.sky.model.SkyModel skyModel = new yo.lib.gl.stage.sky.model.SkyModel();

    public yo.lib.gl.stage.sky.model.SkyModel getSkyModel() { return skyModel; }
}
