/*
 * Drives the weather status panel, the time bar and location selection on a stage against the test
 * servers, with model() as the shared setup. The first test forces a weather load. It reads the
 * stage's text tree for the updating label, then for the result label and the forecast icons. The
 * second test loads the global landscape, then selects a place whose info is not yet known. It
 * checks that the info arrives and that the resolved landscape is shown.
 */
package yo.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.display.Stage;
import yo.host.App;
import yo.host.locationselect.SelectLocationTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class StagePanelsTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /**
     * Starts the host first because the Location is built on the running App's location manager.
     */
    static MomentModel model() throws Exception {
        Hosts.start();
        MomentModel model = new MomentModel(new Location(App.geti().getModel().getLocationManager(), "test"), "test");
        model.setEnabled(true);
        return model;
    }

    @Test
    public void theStatePanelShowsAManualUpdateThenItsResultAndTheTimeBarItsForecast() throws Exception {
        MomentModel model = model();
        model.location.select("#home");
        Stage stage = new Stage(2f);
        WeatherStatePanel panel = new WeatherStatePanel(model);
        TimeBar bar = new TimeBar(model);
        bar.setWidth(720);
        stage.addChild(panel);
        stage.addChild(bar);
        // The forced load needs a resolved location id, so the test waits for "#home" to resolve.
        Servers.waitFor(() -> model.location.getId() != null);
        model.location.forceWeatherLoad();
        // Idling the main looper runs the posted UI updates, so the updating label is in the tree
        // before it is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Screens.tree(stage), Screens.tree(stage).contains("\"Updating weather...\""));
        Servers.waitFor(() -> model.location.weather.getCurrentTask() == null && model.weather.getHave());
        Servers.settle();
        stage.validate();
        String tree = Screens.tree(stage);
        // (?s) lets . cross line breaks, so the label may sit anywhere in the multi-line tree
        // dump.
        assertTrue(tree, tree.matches("(?s).*\"(Observed|Updated)[: ].*"));
        assertTrue(tree, tree.contains("WeatherLayer weatherLayer"));
        assertTrue(tree, tree.contains("WeatherIcon icon_live"));
        assertTrue(tree, tree.contains("Image weather_icons "));
    }

    @Test
    public void selectingAPlaceWithUnknownInfoDownloadsItThenLoadsItsLandscape() throws Exception {
        MomentModel model = model();
        YoStage stage = new YoStage(new YoStageModel(model));
        LandscapeLoadTask first = LandscapeLoadTaskFactory.build(stage, new yo.host.LandscapeResolver().resolveLandscapeId("#global"));
        first.start();
        Servers.waitFor(first::isFinished);
        // The selection then starts from a stage that already shows a landscape.
        stage.setLandscape(first.landscape);
        SelectLocationTask task = new SelectLocationTask(stage, "2950159");
        task.start();
        Servers.waitFor(task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertEquals("2950159", model.location.getId());
        // The shown landscape must be the one the landscape manager resolves for the new place.
        assertEquals(App.geti().getLandscapeManager().resolveLandscapeForLocation("2950159"), stage.getLandscape().info.getId());
        assertTrue(stage.isVisible());
    }
}
