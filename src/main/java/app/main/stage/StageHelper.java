/*
 * Holds the app controller, the wait screen controller and the current landscape, and passes each
 * new landscape on to the stage view's yoStage. One TaskRunner serves every caller. Tutorials are
 * created on first request. dispose clears both controller references.
 */
package app.main.stage;

import app.main.AppController;
import rs.lib.mp.task.Task;
import yo.host.stage.WaitScreenController;
import yo.lib.gl.stage.landscape.Landscape;

/** Runs the stage's landscape and location tasks and holds the shown landscape. */
public class StageHelper {
    /** Starts a stage task; the wait screen shows while it runs unless it only preloads. */
    public class TaskRunner {
        public void run(Task task, boolean quiet) {
            task.start();
        }
    }

    private AppController app;
    private WaitScreenController waitScreenController;
    private Landscape landscape;
    /**
     * TaskRunner is a non-static inner class, so the single instance keeps a link to this helper.
     */
    private final TaskRunner taskRunner = new TaskRunner();

    public StageHelper(AppController app) {
        this.app = app;
    }

    public void setWaitScreenController(WaitScreenController controller) {
        waitScreenController = controller;
    }

    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
        // Needs the render holder's stageView and its yoStage already set, otherwise this throws
        // NullPointerException.
        app.getRenderHolder().stageView.yoStage.setLandscape(landscape);
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public void dispose() {
        app = null;
        waitScreenController = null;
    }

    private yo.activity.TutorialController tutorials;

    /** The main screen's tutorials. */
    public yo.activity.TutorialController getTutorials() {
        // Created once and then reused. The first request has to come before dispose, since it
        // reads the fragment through app.
        if (tutorials == null) tutorials = new yo.activity.TutorialController(app.getFragment());
        return tutorials;
    }
}
