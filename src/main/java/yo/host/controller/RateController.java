package yo.host.controller;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/** Asks the user to rate the app: opens its page in the store. */
public class RateController {
    private Fragment fragment;

    public RateController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        // requireContext() throws when the fragment is not attached, so open() needs an attached
        // fragment.
        String name = fragment.requireContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name));
        try {
            fragment.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            app.core.AppLog.log("no store to rate in");
        }
    }

    public void dispose() {
        fragment = null;
    }
}
