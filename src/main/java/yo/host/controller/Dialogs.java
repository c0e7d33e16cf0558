/*
 * Builds and shows a titled alert whose single OK button just dismisses it. The other-edition
 * message reuses the same error dialog, and title and text are looked up through RsLocale.
 */
package yo.host.controller;

import android.app.Activity;
import android.app.AlertDialog;

import rs.lib.mp.locale.RsLocale;

/** The main screen's plain message dialogs. */
public class Dialogs {
    public static void showError(Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle(RsLocale.get("Error")).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showOtherEditionInstalled(Activity activity) {
        showError(activity, RsLocale.get("Another edition of the app is installed"));
    }
}
