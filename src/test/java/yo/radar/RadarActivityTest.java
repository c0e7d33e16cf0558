/*
 * Opens the radar screen for Seattle with the extras a caller passes and waits until the time line
 * and every map tile have loaded. It then checks the camera, the live frame, the legend, the buy
 * button and the play button. It also checks that each tile was requested once and that tapping a
 * failed tile reloads it. A second test turns debug on and checks that play advances the selected
 * frame. openSeattle fills the activity, map and controller fields that both tests use.
 */
package yo.radar;

import static core.radar.map.RadarOverlayTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.radar.map.RadarMap;
import core.radar.map.geo.MapBounds;
import core.radar.map.tiles.LocationCategory;
import core.radar.map.tiles.Tile;
import core.radar.map.tiles.TileOverlayController;
import core.radar.map.tiles.state.TileState;
import rs.lib.mp.DebugConfig;
import yo.app.R;
import yo.host.App;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.WeatherCellsBar;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * Set by openSeattle, so each test must call it first.
     */
    private RadarActivity activity;
    private RadarMap map;
    private TileOverlayController controller;

    @After
    public void tearDown() throws Exception {
        // The debug flag is static, so it is reset here or playInDebugSteps would leave it on for
        // later tests.
        DebugConfig.isDebug = false;
        Servers.settle();
    }

    /** The radar of Seattle with the extras that MainFragment.openRadar gives, loaded. */
    private void openSeattle() throws Exception {
        Hosts.start();
        // The location is downloaded into the host before the screen opens, so the id given in
        // extra_resolved_location_id resolves.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("5809844"), App.get().getModel().getLocationManager());
        task.start();
        Servers.waitFor(task::isFinished);
        Intent intent = new Intent(App.get().getContext(), RadarActivity.class).putExtra("extra_lat", 47.6).putExtra("extra_long", -122.3)
                .putExtra("extra_loc_cat", LocationCategory.UNITED_STATES.getValue()).putExtra("extra_api", 1)
                .putExtra("extra_base_url", App.get().getRemoteConfig().getString("foreca_radar_base_url"))
                .putExtra("extra_resolved_location_id", "5809844");
        // setup() takes the activity through create, start and resume, so the radar fragment
        // exists on return.
        activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        Object fragment = activity.getSupportFragmentManager().findFragmentByTag("radar");
        // The map and the controller are private fields of the fragment and are read by
        // reflection.
        map = (RadarMap) field(fragment, "mapView");
        WeatherCellsBar cells = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar().getWeatheCellsBar();
        // Loaded means the weather cells bar has children and there is at least one map tile, with
        // all of them in STATE_LOADED.
        await(() -> cells.getChildCount() > 0 && !map.getTiles().isEmpty()
                && map.getTiles().stream().allMatch(t -> t.getState() == TileState.STATE_LOADED));
        controller = (TileOverlayController) field(fragment, "tileOverlayController");
    }

    /**
     * Reads a field declared on the object's own class, whatever its access. A field declared only
     * in a superclass makes getDeclaredField throw NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean shows(int id, String text) {
        return shows(activity.findViewById(id), text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. Any invisible
     * view on the way cuts off its whole subtree, so text under a hidden parent does not count.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (!(v instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void seattleShowsLiveTilesTimeLineLegendCellsAndBuyButton() throws Exception {
        openSeattle();
        // The camera centres on the extra_lat passed in the intent.
        assertEquals(47.6, map.getCameraCenter().getLatitude(), 1e-9);
        assertTrue(map.getTiles().get(0).getFrame().isLive);
        assertTrue(shows(R.id.control_bar, "LIVE"));
        assertTrue(shows(R.id.control_bar_legend, "Rain") && shows(R.id.control_bar_legend, "Snow"));
        assertTrue(shows(R.id.buy_button, "Get Full Version"));
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
        // the server draws every tile of every frame asked for at once: each comes at its first request
        java.util.Map<?, Tile> tiles = (java.util.Map<?, Tile>) field(controller, "tiles");
        await(() -> tiles.values().stream().allMatch(t -> t.getState() == TileState.STATE_LOADED));
        // Equal counts mean no tile was requested twice.
        assertEquals(controller.getTileCount(), controller.getRequestCount());

        // a tap on a failed tile asks for it again
        Tile tile = map.getTiles().get(0);
        // The tile is forced into the error state so that the tap below has something to retry.
        tile.setState(TileState.STATE_ERROR);
        RectF rect = MapBounds.Companion.toScreenRect(map.getMapProjection(), tile.getBounds());
        // The tile's screen rectangle is clipped to the map's size, so its centre is a point on
        // screen even for a tile partly off the edge.
        rect.intersect(0, 0, map.getMapProjection().getWidth(), map.getMapProjection().getHeight());
        View touch = activity.findViewById(R.id.map_toch_intercept_view);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the touch-intercept view.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        // The retry starts at once: the state is already LOADING before any waiting.
        assertEquals(TileState.STATE_LOADING, tile.getState());
        await(() -> tile.getState() == TileState.STATE_LOADED);
    }

    @Test
    public void playInDebugSteps() throws Exception {
        DebugConfig.isDebug = true;
        openSeattle();
        View play = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The index before play, so the wait below detects that playback moved to another frame.
        int index = controller.getSelectedIndex();
        play.performClick();
        assertTrue(controller.isPlaying());
        await(() -> controller.getSelectedIndex() != index);
    }
}
