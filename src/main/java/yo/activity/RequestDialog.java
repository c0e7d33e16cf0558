/*
 * Shows a plain update-required alert and reports every update request as failed, with an
 * IllegalStateException passed to the callback.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

import android.app.AlertDialog;

import rs.lib.mp.locale.RsLocale;

/** Asks for an app update; with no in-app update service the request fails to the callback. */
public class RequestDialog {
    public interface ErrorCallback {
        void onError(Exception error);
    }

    private Fragment fragment;

    public RequestDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public static void showUpdateDialog(Fragment fragment) {
        // Needs the fragment attached to an activity; OK only closes the alert.
        new AlertDialog.Builder(fragment.getActivity()).setMessage(RsLocale.get("Update required"))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void requestUpdate(int mode, ErrorCallback callback) {
        // Fails at once on the calling thread, whatever the mode.
        callback.onError(new IllegalStateException("No update service"));
    }

    public void onUpdateResult(int resultCode) {
    }

    public void dispose() {
        fragment = null;
    }
}
