// Stand-in for the native banner ads of the organizer list (the ads SDK is not rebuilt): it never loads an ad.
package yo.app.view.ads;

import android.view.View;

/** Binds native banner ads to list rows by ad id. */
public class NativeBannerViewController {
    /** Loads no ad: the row stays empty. */
    public void bindView(String adId, View view) {
        view.setVisibility(View.GONE);
    }

    public void stop(String adId) {
    }
}
