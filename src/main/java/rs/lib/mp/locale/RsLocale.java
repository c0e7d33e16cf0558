package rs.lib.mp.locale;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations of the program's English texts; a text with no translation is its own English key.
 */
public final class RsLocale {
    private static final Map<String, String> translations = new HashMap<>();

    private RsLocale() {
    }

    public static void setTranslations(Map<String, String> map) {
        translations.clear();
        translations.putAll(map);
    }

    public static String get(String key) {
        String s = translations.get(key);
        return s == null ? key : s;
    }
}
