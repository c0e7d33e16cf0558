package rs.lib.mp.locale;

/** The locale's texts under the name the search screen uses (see RsLocale). */
public final class I18n extends RsLocale {
    private I18n() {
    }
}
