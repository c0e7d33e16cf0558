/*
 * Drives the main screen for MainFragment on top of the shared app controller. It builds the
 * screen on the landscape stage the first time the render holder can supply one. It then wires the
 * debug panel, time scrubbing and sky theme to that stage, and passes permission requests on to
 * the fragment. The stage and toolbar controllers live as long as this controller, and the stage
 * controller's onReady runs when the base class fires appReadySignal. The fragment's pause calls
 * pauseStage and pauseModel, and onResume undoes both only after pauseModel has run.
 */
package yo.activity;

import android.view.View;

import app.main.PermissionCallback;
import app.main.controller.AppView;
import app.main.render.RenderHolder;
import app.main.view.screen.MainScreen;
import lib.base.thread.ThreadRunner;
import yo.host.App;
import yo.host.LocationPermissions;

/** The main screen's controller: the app controller of MainFragment, with the screen on its stage. */
public class AppController extends app.main.AppController {
    private final MainFragment mainFragment;
    private final StageController stageController = new StageController();
    private final ToolbarController toolbarController = new ToolbarController();
    private View rootView;
    private AppView appView;
    /**
     * Set by pauseModel and cleared by onResume, so a resume that follows no model pause leaves
     * the renderer and the model as they are.
     */
    private boolean modelPaused;

    public AppController(MainFragment fragment) {
        super(fragment.getActivity(), "main");
        // Stores the fragment in the base class's fragment field and also keeps it typed as
        // MainFragment for the permission calls.
        this.fragment = mainFragment = fragment;
        // The base class fires appReadySignal, and this hands it on to whatever runnable the stage
        // controller holds in onReady.
        appReadySignal.add(e -> stageController.ready());
    }

    public void setRootView(View view) {
        rootView = view;
    }

    /** The screen is built on the stage once the landscape stage is attached. */
    public AppView getAppView() {
        RenderHolder holder = getRenderHolder();
        // Returns null until the render holder, its stage view and that view's YoStage all exist;
        // once built, the same view comes back on every call.
        if (appView == null && holder != null && holder.stageView != null && holder.stageView.yoStage != null) {
            AppView view = new AppView(rootView);
            view.glView = holder.glView;
            view.screen = new MainScreen(holder.stageView.yoStage, getModel().getMomentModel());
            // Order: toolbar into the screen, screen onto the stage, then the panels and the stage
            // tools; appView is set last, so the check above sees null until all of it has run.
            view.screen.addChild(toolbarController.getView());
            holder.getStage().addChild(view.screen);
            view.screen.addPanels(holder.widgetContext);
            attachStageTools(holder);
            appView = view;
        }
        return appView;
    }

    public ThreadRunner getGlThreadController() {
        return getThreadController();
    }

    public StageController getStageController() {
        return stageController;
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    public lib.base.sound.SoundPlayer getSoundController() {
        return getSoundPlayer();
    }

    /** Shows the location that the location manager now selects. */
    public void commitLocationChange(boolean resetToHome) {
        String id = App.geti().getHostModel().getLocationManager().getSelectedId();
        // The selected id is read now, on the calling thread, and the selection runs later through
        // the thread controller; the second argument to selectLocation is always false here.
        getThreadController().post(() -> selectLocation(id, false));
    }

    public void pauseStage() {
        // Needs the render holder to exist; only onResume resumes the renderer, and only when
        // pauseModel has also run since the last resume.
        getRenderHolder().getRenderer().setPaused(true);
    }

    public void pauseModel() {
        getModel().setActive(false);
        modelPaused = true;
    }

    /** A resume undoes what the fragment's pause did (pauseStage and pauseModel), as a start would. */
    @Override
    public void onResume() {
        super.onResume();
        // A resume with no pauseModel before it, such as the first one, leaves the renderer and
        // model alone.
        if (!modelPaused) return;
        modelPaused = false;
        getRenderHolder().getRenderer().setPaused(false);
        getModel().setActive(true);
    }

    public void onUserInteraction() {
        restartContentTimer();
    }

    /** An overlay of a debug mode (demo, inspector); closing it leaves the mode. */
    public static class Overlay {
        public void close() {
        }
    }

    private final Overlay demoController = new Overlay();
    private final Overlay inspector = new Overlay();

    public Overlay getDemoController() {
        return demoController;
    }

    public Overlay getInspector() {
        return inspector;
    }

    @Override
    protected void clearRenderState() {
    }

    @Override
    public void setWindowMode(int windowMode) {
    }

    @Override
    public void requestLocationPermission(PermissionCallback callback) {
        // The callback is handed to the fragment together with the permissions LocationPermissions
        // lists.
        mainFragment.requestPermissions(LocationPermissions.getPermissions(), callback);
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        mainFragment.requestPermissions(permissions, callback);
    }

    private app.debug.DebugPanel debugPanel;
    private app.debug.TimeSync timeSync;
    private app.debug.UiSchemeController uiScheme;

    /** The debug panel (shown when the debug settings ask), time scrubbing, and the theme from the sky (brought up to date on each change of the moment or the landscape, while one is shown). */
    private void attachStageTools(RenderHolder holder) {
        debugPanel = new app.debug.DebugPanel(this);
        // These tools are made once, when the app view is first built, and the panel attaches at
        // once.
        debugPanel.attach();
        timeSync = new app.debug.TimeSync(this);
        yo.lib.gl.stage.YoStage yoStage = holder.stageView.yoStage;
        uiScheme = new app.debug.UiSchemeController(holder.getStage().getUiManager().getTheme(), yoStage);
        // The theme attaches only while a landscape is on the stage; the same listener serves
        // landscape and moment changes, so either one refreshes it.
        rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> onSky = e -> {
            if (yoStage.getLandscape() != null) uiScheme.attach();
        };
        yoStage.onLandscapeChange.add(onSky);
        getModel().getMomentModel().onChange.add(onSky);
        // Called once by hand with no event, so a landscape already on the stage gets its theme
        // without waiting for a change.
        onSky.onEvent(null);
        // Requests a new frame once the tools are attached.
        getThreadController().getInvalidator().invalidate();
    }

    public app.debug.DebugPanel getDebugPanel() {
        return debugPanel;
    }

    public app.debug.TimeSync getTimeSync() {
        return timeSync;
    }
}
