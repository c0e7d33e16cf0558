/*
 * Keeps the current pick for the random landscape, swaps it on refresh() and round-trips it
 * through JSON under "landscapeId". A real change both marks the resolver as pending, so the new
 * id is saved later, and fires changeSignal for listeners.
 */
package yo.host;

import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

import java.util.Random;

import app.json.JsonUtil;
import yo.lib.model.location.LocationConstantsKt;

/**
 * The landscape that "#random" stands for: one of the built-in landscapes, picked again on
 * refresh() and kept in the options through the resolver.
 */
public class RandomLandscapeController {
    /** The bundled home's landscape, and the airport landscape under the same 13-character native prefix. */
    public static final String[] LANDSCAPES = {bundledLandscapeId(), bundledLandscapeId().substring(0, 13) + "airport"};

    /** Fires when another landscape is picked. */
    public final Signal<Event> changeSignal = new Signal<>();
    private final LandscapeResolver resolver;
    private final Random random = new Random();
    /**
     * Starts at the bundled landscape, the same fallback that readJson uses.
     */
    private String landscapeId = LANDSCAPES[0];

    public RandomLandscapeController(LandscapeResolver resolver) {
        this.resolver = resolver;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    /** Picks another landscape; the resolver saves it on its next applyPendingChanges(). */
    public void refresh() {
        // With two entries nextInt(2) gives 0 or 1, so about half the calls pick the current id
        // and return with no change, mark or signal.
        String next = LANDSCAPES[random.nextInt(LANDSCAPES.length)];
        if (next.equals(landscapeId)) return;
        landscapeId = next;
        resolver.markPendingChange();
        changeSignal.dispatch(new Event(Event.CHANGE));
    }

    public void readJson(JSONObject json) {
        // Reading neither marks the resolver nor fires changeSignal, because the value comes from
        // saved state.
        landscapeId = JsonUtil.getStringOr(json, "landscapeId", LANDSCAPES[0]);
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "landscapeId", landscapeId);
    }

    private static String bundledLandscapeId() {
        // Reads the id from the "landscape" field of a bundled location JSON.
        return JsonUtil.parseObject(LocationConstantsKt.OXFORD_LOCATION_INFO_NODE_STRING).optString("landscape");
    }
}
