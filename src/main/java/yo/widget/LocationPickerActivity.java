/*
 * Inflates its layout and reuses a picker fragment already in the placeholder. It adds a new one
 * only when none exists, so a restore does not stack a second picker.
 */
package yo.widget;

import android.os.Bundle;

import app.core.ui.BaseActivity;
import yo.app.R;
import yo.host.App;
import yo.host.ui.location.LocationPickerFragment;

/**
 * The location picker's host (the widgets' configurations start it for a result): it shows
 * LocationPickerFragment in its fragment_placeholder, which answers RESULT_OK with "locationId"
 * ("#home" for the home row) or cancels; back goes to the picker first.
 */
public class LocationPickerActivity extends BaseActivity<LocationPickerFragment> {
    private LocationPickerFragment picker;

    public LocationPickerActivity() {
        super(App.geti().mainThread);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
        // After a restore the fragment manager has already put back the old picker, so the code
        // looks it up first.
        picker = (LocationPickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (picker == null) {
            picker = new LocationPickerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, picker).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // The picker may consume Back; otherwise the default handling runs.
        if (picker != null && picker.doBackPressed()) return;
        super.onBackPressed();
    }
}
