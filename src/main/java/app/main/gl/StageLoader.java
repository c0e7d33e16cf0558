/*
 * Builds the stage in init rather than in the constructor. Each init call makes a new stage and
 * model wrapper over the app model's stage moment model, so that model must exist when init runs.
 */
package app.main.gl;

import app.main.AppController;
import yo.host.stage.StageHolder;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;

/** Makes the landscape stage for the app's model. */
public class StageLoader extends StageHolder {
    private final AppController app;

    public StageLoader(AppController app) {
        this.app = app;
    }

    @Override
    public void init() {
        stage = new YoStage(new YoStageModel(app.getModel().getStageModel()));
    }
}
