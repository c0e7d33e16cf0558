package yo.activity;

import androidx.fragment.app.Fragment;

/** Checks the purchases when the app has billing; the store is the unpaid stand-in. */
public class BillingHelper {
    private Fragment fragment;

    public BillingHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void check() {
    }

    public void openSubscriptionActivity(int code) {
    }

    public void dispose() {
        fragment = null;
    }
}
