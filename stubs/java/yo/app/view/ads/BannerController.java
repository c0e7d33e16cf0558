// Stand-in for the ad banner (the ads SDK is not rebuilt): it never loads, so no banner shows.
package yo.app.view.ads;

public class BannerController {
    public BannerController(Object owner) {
    }

    public void start() {
    }

    public void dispose() {
    }
}
