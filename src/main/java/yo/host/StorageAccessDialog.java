/*
 * Opens the system folder picker. When the user picks a folder, it initializes the landscape
 * storage with the folder's URI and then reports OK; any other outcome reports CANCEL.
 */
package yo.host;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.main.ActivityRouter;
import rs.lib.mp.event.Signal;

/** Asks the user for the landscape storage folder and hands it to LandscapeStorage. */
public class StorageAccessDialog {
    public enum Reason {SAVE_LANDSCAPE}

    public enum Result {OK, CANCEL}

    private static final int REQUEST_CODE = 23;

    public final Signal<Result> onResult = new Signal<>();
    private final Fragment fragment;
    private final ActivityRouter router;

    public StorageAccessDialog(Fragment fragment, ActivityRouter router) {
        this.fragment = fragment;
        this.router = router;
    }

    public void open(Reason reason) {
        // The handler is registered under the request code before the picker starts, so the result
        // is routed back to it.
        router.register(REQUEST_CODE, result -> {
            // A non-OK code, a missing intent and an intent without a URI all count as cancel, so
            // initializeWithUri only gets a non-null URI.
            if (result.resultCode != Activity.RESULT_OK || result.data == null || result.data.getData() == null) {
                onResult.dispatch(Result.CANCEL);
                return;
            }
            // Storage is initialized before OK is dispatched, so OK listeners find it ready.
            App.geti().getHostModel().getLandscapeStorage().initializeWithUri(result.data.getData());
            onResult.dispatch(Result.OK);
        });
        router.startForResult(REQUEST_CODE, fragment, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }
}
