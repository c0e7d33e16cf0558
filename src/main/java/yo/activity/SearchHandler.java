package yo.activity;

import yo.host.App;
import yo.lib.model.location.LocationManager;

/** Selects the location that a search or an intent named. */
public class SearchHandler implements LocationSelectListener {
    private AppController appController;
    private MainFragment fragment;

    public SearchHandler(AppController appController, MainFragment fragment) {
        this.appController = appController;
        this.fragment = fragment;
    }

    public void onLocationId(String locationId) {
        LocationManager manager = App.geti().getHostModel().getLocationManager();
        manager.selectLocation(locationId, false);
        manager.apply();
        appController.commitLocationChange(true);
    }

    /** The organizer's selection reaches MainFragment through its selectionSignal, which applies it. */
    @Override
    public void onLocationSelected(String locationId, boolean home) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void dispose() {
        appController = null;
        fragment = null;
    }
}
