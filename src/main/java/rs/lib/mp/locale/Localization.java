package rs.lib.mp.locale;

/** The locale's texts under the name most screens use (see RsLocale). */
public final class Localization extends RsLocale {
    private Localization() {
    }
}
