/*
 * Persists football mini-game state: a high score, a seen flag and a prize flag. They are kept in
 * the "game/football" object of the shared Options JSON. Reads never create that object; writes
 * create it, store the key and flag the writable Options as changed.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class FootballStore {
    public static long getHighScore() {
        JSONObject footballJson = getFootballJson(false);
        return JsonUtil.getLong(footballJson, "highScore", 0L);
    }

    private static JSONObject getFootballJson(boolean create) {
        JSONObject appJson = Options.geti(create).getJson();
        // With create=false, the object is only looked up. The getters then fall back to 0 or
        // false.
        JSONObject footballJson = JsonUtil.getOrCreateObject(appJson, "game/football", create);
        return footballJson;
    }
    public static void grantPrize() {
        // Granting twice is harmless. The early return avoids creating the object and invalidating
        // Options when the flag is already set.
        if (isPrizeGranted()) {
            return;
        }
        JSONObject footballJson = getFootballJson(true);
        JsonUtil.putBoolean(footballJson, "prizeGranted", true);
        Options.getWrite().invalidate();
    }

    public static void markSeen() {
        if (isSeen()) {
            return;
        }
        JSONObject footballJson = getFootballJson(true);
        JsonUtil.putBoolean(footballJson, "seen", true);
        Options.getWrite().invalidate();
    }

    public static boolean isPrizeGranted() {
        JSONObject footballJson = getFootballJson(false);
        return JsonUtil.getBooleanOr(footballJson, "prizeGranted", false);
    }

    public static boolean isSeen() {
        JSONObject footballJson = getFootballJson(false);
        return JsonUtil.getBooleanOr(footballJson, "seen", false);
    }

    public static void setHighScore(long highScore) {
        long oldHighScore = getHighScore();
        // Writes and invalidates only when the new score differs from the stored one. It does not
        // check that the new score is higher.
        if ((float) oldHighScore != (float) highScore) {
            JSONObject footballJson = getFootballJson(true);
            JsonUtil.putLong(footballJson, "highScore", highScore);
            Options.getWrite().invalidate();
        }
    }
}
