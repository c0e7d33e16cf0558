// Stand-in for the map SDK behind the radar (play-services-maps is not served): a plain view that shows a fixed-size world map's tiles by the projection.
package core.radar.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import core.radar.map.geo.LatLng;
import core.radar.map.geo.LatLngBounds;
import core.radar.map.geo.MapBounds;
import core.radar.map.geo.MarkerOptions;
import core.radar.map.geo.ScreenPoint;
import core.radar.map.tiles.Tile;
import core.radar.map.tiles.TileStyle;
import core.radar.map.tiles.state.TileState;
import rs.lib.mp.event.Signal;

/** A map: camera, markers and the radar tiles, drawn on a plain background. */
public class RadarMap {
    public static class UiSettings {
        public boolean zoomControlsEnabled = true;

        public void setZoomControlsEnabled(boolean value) {
            zoomControlsEnabled = value;
        }
    }

    public class VisibleRegion {
        public LatLngBounds getLatLngBounds() {
            return projection.getVisibleBounds();
        }
    }

    private final Activity activity;
    private final Signal<RadarMap> onMapReady = new Signal<>();
    private final UiSettings uiSettings = new UiSettings();
    private final MapProjection projection = new MapProjection();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private List<Tile> tiles = new ArrayList<>();
    private TileStyle tileStyle;
    private boolean night;
    private MapView view;

    public RadarMap(Activity activity) {
        this.activity = activity;
    }

    /** Puts the map's view into the container. */
    public void createMapFragment(int containerId) {
        view = new MapView(activity);
        ((ViewGroup) activity.findViewById(containerId)).addView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    public Signal<RadarMap> getOnMapReady() {
        return onMapReady;
    }

    public void loadMapAsync() {
        view.post(() -> onMapReady.dispatch(this));
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void dispose() {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    public boolean isMapServiceAvailable() {
        // Always true here, unlike the map SDK, which needs Google Play services on the device.
        return true;
    }

    /** The map service is always there, so there is no error to show. */
    public void showErrorDialog() {
    }

    public UiSettings getUISettings() {
        return uiSettings;
    }

    public MapProjection getMapProjection() {
        return projection;
    }

    public VisibleRegion getVisibleRegion() {
        updateSize();
        return new VisibleRegion();
    }

    /** A style resource; the night style darkens the map. */
    public void loadStyle(int rawResId) {
        // The resource id is ignored, so any style turns the map dark here, unlike Google Maps,
        // which applies the JSON style the resource holds.
        night = true;
        invalidate();
    }

    public void moveCamera(LatLng center, float zoom) {
        projection.setCenter(center);
        projection.setZoom(zoom);
        invalidate();
    }

    public LatLng getCameraCenter() {
        return projection.getCenter();
    }

    public float getZoom() {
        return projection.getZoom();
    }

    public void addMarkerFromResource(MarkerOptions options) {
        markers.add(options);
        invalidate();
    }

    public boolean getApplyTransparencyToTiles() {
        return true;
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    public void setTiles(List<Tile> tiles, TileStyle style) {
        this.tiles = new ArrayList<>(tiles);
        this.tileStyle = style;
        invalidate();
    }

    public View getView() {
        return view;
    }

    private void invalidate() {
        if (view != null) view.invalidate();
    }

    /** The view's size, or the screen's before the first layout. */
    private void updateSize() {
        boolean laidOut = view != null && view.getWidth() > 0;
        projection.setWidth(laidOut ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels);
        projection.setHeight(laidOut ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels);
    }

    private class MapView extends View {
        private final Paint paint = new Paint();

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            updateSize();
            canvas.drawColor(night ? Color.rgb(40, 48, 60) : Color.rgb(214, 226, 200));
            for (Tile tile : tiles) {
                RectF rect = MapBounds.Companion.toScreenRect(projection, tile.getBounds());
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(tileStyle == null ? 255 : Math.round(tileStyle.alpha * 255));
                if (tile.getState() == TileState.STATE_LOADED) {
                    canvas.drawBitmap(tile.getBitmap(), null, rect, paint);
                } else if (tile.getState() == TileState.STATE_ERROR && tileStyle != null) {
                    paint.setColor(tileStyle.errorColor);
                    canvas.drawRect(rect, paint);
                }
                if (tileStyle != null && tileStyle.borderColor != 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(tileStyle.borderColor);
                    canvas.drawRect(rect, paint);
                }
            }
            for (MarkerOptions marker : markers) {
                Drawable icon = ContextCompat.getDrawable(getContext(), marker.getIconResId());
                ScreenPoint p = projection.toScreenLocation(marker.getPosition());
                int r = 12;
                icon.setBounds(Math.round(p.getX()) - r, Math.round(p.getY()) - 2 * r, Math.round(p.getX()) + r, Math.round(p.getY()));
                icon.setAlpha(Math.round(marker.getAlpha() * 255));
                icon.draw(canvas);
            }
        }
    }
}
