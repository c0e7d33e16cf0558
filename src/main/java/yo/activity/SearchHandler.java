package yo.activity;

import yo.host.App;
import yo.lib.model.location.LocationManager;

/** Selects the location that a search or an intent named, and the one the organizer picked. */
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

    @Override
    public void onLocationSelected(String locationId, boolean home) {
        LocationManager manager = App.geti().getHostModel().getLocationManager();
        manager.selectLocation(locationId, home);
        manager.apply();
        appController.commitLocationChange(true);
    }

    public boolean onBackPressed() {
        return false;
    }

    public void dispose() {
        appController = null;
        fragment = null;
    }
}
