// Stand-in for the store's billing on the main screen (billing and store are not rebuilt): it finds no purchase, so the app stays unpaid, and its subscription screen is the store's purchase-screen stand-in, which sells nothing.
package yo.activity;

import androidx.fragment.app.Fragment;

import yo.host.store.StoreHelper;

/** Checks the purchases when the app has billing; there are none, so nothing changes. */
public class BillingHelper {
    private Fragment fragment;

    public BillingHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    /** Unpaid: no purchase is found, and the licence stays unlicensed. */
    public void check() {
    }

    public void openSubscriptionActivity(int code) {
        StoreHelper.openPurchase(fragment.getActivity(), code);
    }

    public void dispose() {
        fragment = null;
    }
}
