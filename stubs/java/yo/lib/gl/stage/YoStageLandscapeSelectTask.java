// Stand-in for the stage's landscape change (the engine is not rebuilt): loads the landscape of the id and puts it on the stage when done.
package yo.lib.gl.stage;

import rs.lib.mp.task.TaskQueue;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends TaskQueue {
    public boolean preview;
    private final YoStage stage;
    private final String landscapeId;
    private LandscapeLoadTask loadTask;

    public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
        this.stage = stage;
        this.landscapeId = landscapeId;
        setName("YoStageLandscapeSelectTask " + landscapeId);
    }

    public String getLandscapeId() { return landscapeId; }

    @Override
    protected void doInit() {
        loadTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
        add(loadTask);
        super.doInit();
    }

    @Override
    protected void doFinish(rs.lib.mp.task.TaskEvent e) {
        super.doFinish(e);
        if (isSuccess() && loadTask.landscape != null) {
            stage.landscapePreview = preview;
            stage.setLandscape(loadTask.landscape);
        }
    }
}
