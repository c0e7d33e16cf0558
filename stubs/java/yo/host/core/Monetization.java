// Stand-in for the app's monetization holder (ads and billing are not rebuilt): it only hands out the ads policy stand-in.
package yo.host.core;

/** Holds the monetization parts. */
public class Monetization {
    private final AdsPolicy adsPolicy = new AdsPolicy();

    public AdsPolicy getAdsPolicy() {
        return adsPolicy;
    }
}
