/*
 * Implements LocationSelectListener, holding the app controller and fragment until dispose; its
 * callbacks leave the selection to the paths named in their own comments.
 */
package yo.activity;

/** Told of the location that a search or an intent named; the selection itself runs elsewhere. */
public class SearchHandler implements LocationSelectListener {
    private AppController appController;
    private MainFragment fragment;

    public SearchHandler(AppController appController, MainFragment fragment) {
        this.appController = appController;
        this.fragment = fragment;
    }

    /** Told of an intent's location; the launch (AppController's launch info) and applyAppReadyInput select it. */
    public void onLocationId(String locationId) {
    }

    /** The organizer's selection reaches MainFragment through its selectionSignal, which applies it. */
    @Override
    public void onLocationSelected(String locationId, boolean home) {
    }

    public boolean onBackPressed() {
        // Never consumes Back, so the caller goes on to its next handler.
        return false;
    }

    public void dispose() {
        appController = null;
        fragment = null;
    }
}
