/*
 * Wraps one Gson instance for parsing. The TypeToken overload keeps generic types such as lists,
 * which a plain Class cannot carry.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** Reads JSON into objects with one shared Gson. */
public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return GSON.fromJson(json, type.getType());
    }
}
