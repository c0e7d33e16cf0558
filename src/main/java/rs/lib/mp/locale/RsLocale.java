package rs.lib.mp.locale;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Translations of the program's English texts; a text with no translation is its own English key.
 */
public class RsLocale {
    private static final Map<String, String> translations = new HashMap<>();
    private static String locale = "en";
    /** Fires when the locale or its translations change. */
    public static final Signal<Event> onChange = new Signal<>();

    protected RsLocale() {
    }

    public static void setTranslations(Map<String, String> map) {
        translations.clear();
        translations.putAll(map);
        onChange.dispatch(new Event("change"));
    }

    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String value) {
        locale = value;
        isRtl = java.util.Arrays.asList("ar", "fa", "he", "iw", "ur").contains(getLanguage(value));
        onChange.dispatch(new Event("change"));
    }

    /** "pt-BR" and "pt_BR" give "pt". */
    public static String getLanguage(String locale) {
        return locale.split("[-_]")[0];
    }

    public static String translate(String key) {
        return get(key);
    }

    /** The translated text with {0}, {1} … replaced by the arguments. */
    public static String format(String key, Object... args) {
        String s = get(key);
        for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
        return s;
    }

    public static String get(String key) {
        String s = translations.get(key);
        return s == null ? key : s;
    }

    public static String localize(String key) {
        return get(key);
    }

    /** Whether the locale's language is written right to left. */
    public static boolean isRtl;

    /** The translation, or null when the text has none. */
    public static String getOrNull(String key) {
        return translations.get(key);
    }

    /** The name of the system's settings app, as a button names it. */
    public static String getSettingsLabel() {
        return get("Settings");
    }

    public static String getSettingsTitle() {
        return getSettingsLabel();
    }

    public static String getCurrentLanguage() {
        return getLanguage(locale);
    }

    public static String toLanguageCode(String locale) {
        return getLanguage(locale);
    }

    /** The language code the servers take: the current ISO code for the legacy ones (iw, in, ji). */
    public static String toServerLanguage(String language) {
        return new java.util.Locale(language).toLanguageTag();
    }
}
