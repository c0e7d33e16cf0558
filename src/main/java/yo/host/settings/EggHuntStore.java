/*
 * Saves and restores the egg-hunt progress held in an EggHuntModel, using the "eggHunt" object of
 * the shared Options JSON. Reading copies the stored welcome flag and each stored egg into the
 * model's existing Egg objects, matched by their "id" field. Writing discards the whole stored
 * object and rebuilds it from the model.
 */
package yo.host.settings;

import java.util.ArrayList;

import app.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.repository.Options;

import app.core.AppLog;

public class EggHuntStore {
    private static JSONObject getEggHuntJson(boolean doCreate) {
        JSONObject appJson = Options.geti(doCreate).getJson();
        return JsonUtil.getOrCreateObject(appJson, "eggHunt", doCreate);
    }

    public static void readEggHunt(EggHuntModel model) {
        ArrayList<Egg> eggs = model.getEggs();
        JSONObject eggHuntJson = getEggHuntJson(false);
        // With no saved "eggHunt" object, the model keeps whatever state it already had.
        if (eggHuntJson == null) {
            return;
        }
        model.welcomeSeen = JsonUtil.getBooleanOr(eggHuntJson, "welcomeSeen", false);
        JSONObject eggJson = null;
        JSONArray eggArray = JsonUtil.getArray(eggHuntJson, "egg");
        if (eggArray == null) {
            return;
        }
        // Eggs are matched by their stored "id" field, not by their position in the array.
        for (int i = 0; i < eggArray.length(); i++) {
            try {
                eggJson = eggArray.getJSONObject(i);
            } catch (JSONException e) {
                AppLog.error(e);
            }
            int id = JsonUtil.getIntOr(eggJson, "id", -1);
            if (id == -1) {
                AppLog.warning("id not found for egg, node...\n" + eggJson);
            } else if (id > (eggArray.length() - 1)) {
                AppLog.warning("unexpected egg id");
            } else {
                Egg egg = eggs.get(id);
                egg.readJson(eggJson);
                egg.setFound(JsonUtil.getBooleanOr(eggJson, "found", false));
            }
        }
    }

    public static void writeEggHunt(EggHuntModel model) {
        ArrayList<Egg> eggs = model.getEggs();
        JSONObject appJson = Options.getWrite().getJson();
        // Removing first means keys that are no longer written do not survive from an earlier
        // save.
        JsonUtil.remove(appJson, "eggHunt");
        JSONObject eggHuntJson = new JSONObject();
        try {
            appJson.put("eggHunt", eggHuntJson);
        } catch (JSONException e) {
            AppLog.error(e);
        }
        JSONArray eggArray = new JSONArray();
        try {
            eggHuntJson.put("egg", eggArray);
        } catch (JSONException e2) {
            AppLog.error(e2);
        }
        JsonUtil.putBoolean(eggHuntJson, "welcomeSeen", model.welcomeSeen);
        for (int i = 0; i < eggs.size(); i++) {
            Egg egg = eggs.get(i);
            // Null slots are skipped, so the array can be shorter than the model's list. The
            // reader relies on the "id" field for that reason.
            if (egg != null) {
                JSONObject eggJson = new JSONObject();
                egg.writeJson(eggJson);
                eggArray.put(eggJson);
            }
        }
        Options.getWrite().invalidate();
    }
}
