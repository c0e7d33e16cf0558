// Stand-in for the interstitial ads (the ads SDK is not rebuilt): none is ever loaded, so a show request goes straight on to what follows it.
package yo.app.view.ads;

public class InterstitialController {
    public InterstitialController(Object owner, InterstitialOwner interstitialOwner) {
    }

    public void start() {
    }

    public void requestShow() {
    }

    /** Nothing to show: the next step runs at once. */
    public void showYoInterstitial(Runnable then) {
        then.run();
    }

    public void dispose() {
    }
}
