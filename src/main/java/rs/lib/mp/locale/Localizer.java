package rs.lib.mp.locale;

/** The locale's texts under the name the property screens use (see RsLocale). */
public final class Localizer extends RsLocale {
    private Localizer() {
    }
}
