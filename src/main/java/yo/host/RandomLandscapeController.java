package yo.host;

import org.json.JSONObject;

import java.util.Random;

import app.json.JsonUtil;

/**
 * The landscape that "#random" stands for: one of the built-in landscapes, picked again on
 * refresh() and kept in the options through the resolver.
 */
public class RandomLandscapeController {
    public static final String[] LANDSCAPES = {"com.yowindow.village", "com.yowindow.airport"};

    private final LandscapeResolver resolver;
    private final Random random = new Random();
    private String landscapeId = LANDSCAPES[0];

    public RandomLandscapeController(LandscapeResolver resolver) {
        this.resolver = resolver;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    /** Picks another landscape; the resolver saves it on its next applyPendingChanges(). */
    public void refresh() {
        String next = LANDSCAPES[random.nextInt(LANDSCAPES.length)];
        if (next.equals(landscapeId)) return;
        landscapeId = next;
        resolver.markPendingChange();
    }

    public void readJson(JSONObject json) {
        landscapeId = JsonUtil.getStringOr(json, "landscapeId", LANDSCAPES[0]);
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "landscapeId", landscapeId);
    }
}
