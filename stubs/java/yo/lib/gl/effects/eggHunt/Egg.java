// Stand-in for the GL stage engine's egg-hunt egg (a game object of the landscape effects, not rebuilt): only its id and found state.
package yo.lib.gl.effects.eggHunt;

import org.json.JSONObject;

import app.json.JsonUtil;

/** An egg of the egg hunt. */
public class Egg {
    public final int id;
    private boolean found;

    public Egg(int id) {
        this.id = id;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public void readJson(JSONObject json) {
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putInt(json, "id", id);
        JsonUtil.putBoolean(json, "found", found);
    }
}
