// Stand-in for the owner of the interstitial ads (the ads SDK is not rebuilt): it holds none.
package yo.app.view.ads;

public class InterstitialOwner {
    public InterstitialOwner(Object owner) {
    }

    public void dispose() {
    }
}
