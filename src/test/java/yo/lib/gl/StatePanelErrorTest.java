package yo.lib.gl;

import static org.junit.Assert.assertTrue;
import static yo.lib.gl.StagePanelsTest.model;
import static yo.lib.gl.StagePanelsTest.tree;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weather.service.data.server.YoServer;
import rs.lib.mp.display.Stage;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.moment.MomentModel;
import yo.test.Servers;

/** In a JVM of its own: the failed load stays in the weather cache. */
@RunWith(RobolectricTestRunner.class)
public class StatePanelErrorTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    @Test
    public void theStatePanelShowsAFailedManualUpdate() throws Exception {
        MomentModel model = model();
        model.location.select("#home");
        Stage stage = new Stage(2f);
        stage.addChild(new WeatherStatePanel(model));
        Servers.waitFor(() -> model.location.getId() != null);
        YoServer.configure("http://127.0.0.1:9", null);
        model.location.forceWeatherLoad();
        Servers.waitFor(() -> model.location.weather.getCurrentTask() == null);
        Servers.settle();
        String tree = tree(stage);
        assertTrue(tree, tree.contains("Image reload"));
        assertTrue(tree, tree.contains("\"" + model.weather.getError().getMessage() + "\""));
    }
}
