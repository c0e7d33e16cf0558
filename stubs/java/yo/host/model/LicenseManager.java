// Stand-in for the licence check (the store's licensing service is not rebuilt): it always answers unlicensed, with the free licence.
package yo.host.model;

/** The app's licence. */
public class LicenseManager {
    private final License license = new License();

    public boolean isLicensed() {
        return false;
    }

    public License getLicense() {
        return license;
    }

    /** A licence: always the free one. */
    public static class License {
        public boolean isFree() {
            return true;
        }
    }
}
