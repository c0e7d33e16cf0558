/*
 * Makes the radar TileStyle; alt only changes the last color from 0 to magenta.
 */
package yo.radar.style;

import android.content.Context;
import android.graphics.Color;

import core.radar.map.tiles.TileStyle;

/** The radar tiles' styles: the plain one, and the debug one (alt) that outlines each tile. */
public final class TileStyleFactory {
    private TileStyleFactory() {
    }

    public static TileStyle create(Context context, boolean alt) {
        return new TileStyle(0.75f, Color.argb(90, 120, 120, 120), alt ? Color.MAGENTA : 0);
    }
}
