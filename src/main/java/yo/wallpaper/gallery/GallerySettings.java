/*
 * Gives static access to one string under the wallpaper/gallery path. Reads go through
 * Options.getRead; writes go through Options.getWrite, creating the path object when it is
 * missing, then invalidate.
 */
package yo.wallpaper.gallery;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/** The wallpaper gallery's settings, kept in the options under "wallpaper/gallery". */
public final class GallerySettings {
    private static final String PATH = "wallpaper/gallery";

    private GallerySettings() {
    }

    /** The landscape selected in the gallery, or null. */
    public static String getSelectedLandscapeId() {
        return JsonUtil.getString(JsonUtil.getObject(Options.getRead().getJson(), PATH), "selectedLandscapeId");
    }

    public static void setSelectedLandscapeId(String id) {
        JSONObject json = JsonUtil.getOrCreateObject(Options.getWrite().getJson(), PATH, true);
        JsonUtil.putString(json, "selectedLandscapeId", id);
        // Runs after every write; the read path has no such step.
        Options.getWrite().invalidate();
    }
}
