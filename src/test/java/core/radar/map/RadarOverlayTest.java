/*
 * Tests the radar tile overlay. It checks how a TileOverlayController turns capabilities data into
 * time frames, which frame it marks live and current, how many tiles it plans per frame and zoom,
 * and how a refused tile ends in an error and a retry. Each test builds a real activity holding a
 * RadarMap at a fixed camera. The controller gets its capabilities through a
 * CachingValidationCapabilitiesAdapter inside a TileOverlaySource, fed directly, from the Servers
 * URL or from a fallback on the adapter. await moves the main looper's clock forward so that timed
 * work runs.
 */
package core.radar.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.radar.map.capabilities.CachingValidationCapabilitiesAdapter;
import core.radar.map.capabilities.CapabilitiesAdapter;
import core.radar.map.geo.LatLng;
import core.radar.map.source.TileOverlaySource;
import core.radar.map.tiles.LocationCategory;
import core.radar.map.tiles.RadarType;
import core.radar.map.tiles.Tile;
import core.radar.map.tiles.TileOverlayController;
import core.radar.map.tiles.TimeFrame;
import core.radar.map.tiles.state.TileState;
import rs.weather.radar.foreca.model.CapabilitiesData;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class RadarOverlayTest {
    /**
     * controller keeps the map here so tests can read its visible region and the tiles placed on
     * it.
     */
    private RadarMap map;

    private TileOverlayController controller(CapabilitiesAdapter adapter, int api) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new RadarMap(activity);
        map.createMapFragment(android.R.id.content);
        // The camera sits at 47.6, -122.3 at zoom 6, and the tile ranges below are computed for
        // this view.
        map.moveCamera(new LatLng(47.6, -122.3), 6);
        return new TileOverlayController(map, LocationCategory.UNITED_STATES, api,
                new TileOverlaySource(new CachingValidationCapabilitiesAdapter(adapter), true));
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Unlike a plain idle, each pass advances the looper clock by 50 ms, so delayed posts run
        // as well. 1000 passes bound the wait.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static CapabilitiesData data(String tileUrl, long... times) {
        CapabilitiesData data = new CapabilitiesData();
        data.tileUrl = tileUrl;
        data.frames = new ArrayList<>();
        for (long t : times) {
            CapabilitiesData.Frame f = new CapabilitiesData.Frame();
            f.time = t;
            // A frame is marked live only when its time equals the last argument, so with distinct
            // times only the newest frame is live.
            f.live = t == times[times.length - 1];
            data.frames.add(f);
        }
        return data;
    }

    @Test
    public void framesMarkLiveAndCurrent() {
        TileOverlayController c = controller(new CapabilitiesAdapter(null), 1);
        // With frames at 0, 600,000 and 1,200,000 and now at 650,000, the middle frame is marked
        // current. The last frame is live, not current, and selected at index 2.
        c.applyCapabilities(data("u", 0, 600_000, 1_200_000), 650_000);
        List<TimeFrame> times = c.getTimes();
        assertTrue(times.get(2).isLive && !times.get(2).isCurrent);
        assertTrue(times.get(1).isCurrent && !times.get(1).isLive && !times.get(0).isCurrent);
        assertEquals(2, c.getSelectedIndex());
        // The adapter rejects frames given newest first and data without a tile URL.
        assertFalse(CachingValidationCapabilitiesAdapter.isValid(data("u", 600_000, 0)));
        assertFalse(CachingValidationCapabilitiesAdapter.isValid(data(null, 0)));
    }

    @Test
    public void serverFramesAndTilesOfTheRegionPerFrameAndZoom() throws Exception {
        String url = Servers.start();
        TileOverlayController c = controller(new CapabilitiesAdapter(url + "/radar"), 0);
        boolean[] finished = {false};
        c.onLoadFinish.add(e -> finished[0] = true);
        c.load();
        await(() -> finished[0]);
        List<TimeFrame> times = c.getTimes();
        // The server gives 13 frames spaced 600,000 ms apart, and the newest is both live and
        // current.
        assertEquals(13, times.size());
        assertEquals(600_000, times.get(12).getTime() - times.get(11).getTime());
        assertTrue(times.get(12).isLive && times.get(12).isCurrent);
        assertEquals(RadarType.NWS_RADAR, c.getRadarType());
        // tileRange gives two inclusive ranges, r[0]..r[2] and r[1]..r[3]. For example, 10..12 by
        // 20..21 means 3 × 2 = 6 tiles per frame and 78 tiles for 13 frames.
        int[] r = MapProjection.tileRange(map.getVisibleRegion().getLatLngBounds(), 6);
        int perFrame = (r[2] - r[0] + 1) * (r[3] - r[1] + 1);
        assertEquals(13 * perFrame, c.getTileCount());
        // Only the newest frame's tiles are put on the map, all at zoom 6, and none is still
        // loading once the load has finished.
        assertEquals(perFrame, map.getTiles().size());
        for (Tile t : map.getTiles()) assertTrue(t.getFrame() == times.get(12) && t.getZ() == 6 && t.getState() != TileState.STATE_LOADING);
        c.zoomIn();
        r = MapProjection.tileRange(map.getVisibleRegion().getLatLngBounds(), 7);
        // Zooming in adds the zoom 7 tiles of all 13 frames, and the zoom 6 tiles still count.
        assertEquals(13 * perFrame + 13 * (r[2] - r[0] + 1) * (r[3] - r[1] + 1), c.getTileCount());
        Servers.settle();
    }

    @Test
    public void refusedTileIsAnErrorAndRetried() throws Exception {
        String url = Servers.start();
        CapabilitiesAdapter adapter = new CapabilitiesAdapter(null); // no radar URL: the fallback stands in
        // The fallback gives one frame at time 5, whose tile URL points into the test server with
        // {z}/{x}/{y} placeholders.
        adapter.setFallback(() -> data(url + "/radar/tile/5/{z}/{x}/{y}.png", 5));
        TileOverlayController c = controller(adapter, 1);
        boolean[] error = {false};
        c.onLoadError.add(e -> error[0] = true);
        c.load();
        // Each tile is requested once plus AUTO_RETRIES more times before it is left in the error
        // state.
        await(() -> c.getTileCount() > 0 && c.getRequestCount() == c.getTileCount() * (1 + TileOverlayController.AUTO_RETRIES)
                && map.getTiles().get(0).getState() == TileState.STATE_ERROR);
        // Tile errors do not raise onLoadError.
        assertFalse(error[0]);
        Tile tile = map.getTiles().get(0);
        // A point 0.01 degrees inside a tile's southwest corner must be found in that tile.
        assertEquals(tile, c.findTile(new LatLng(tile.getBounds().getSouthwest().getLatitude() + 0.01,
                tile.getBounds().getSouthwest().getLongitude() + 0.01), map.getVisibleRegion().getLatLngBounds()));
        int requests = c.getRequestCount();
        // A manual retry adds exactly one request and puts the tile back to loading. It ends in
        // error again, with no bitmap.
        c.retryTile(tile);
        assertEquals(requests + 1, c.getRequestCount());
        assertEquals(TileState.STATE_LOADING, tile.getState());
        await(() -> tile.getState() == TileState.STATE_ERROR);
        assertNull(tile.getBitmap());
    }
}
