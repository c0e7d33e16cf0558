/*
 * Forwards to RsLocale, so untranslated texts come back as their English key.
 */
package rs.lib.mp.locale;

public final class Translator {
    private Translator() {
    }

    public static String translate(String key) {
        return RsLocale.get(key);
    }

    public static String format(String key, Object... args) {
        return RsLocale.format(key, args);
    }
}
