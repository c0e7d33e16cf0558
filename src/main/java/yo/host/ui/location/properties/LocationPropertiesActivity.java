/*
 * Activity shell. The constructor gives the base class the main thread and the container id, and
 * doCreate() sets the toolbar layout with an up arrow. doCreateFragment() supplies the fragment
 * that the base class places in that container.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import app.core.ui.BaseActivity;
import yo.app.R;
import yo.host.App;

/**
 * The location properties screen (request 21 from the main screen): hosts LocationPropertiesFragment,
 * which reads extra_location_id and extra_is_home and sets the result.
 */
public class LocationPropertiesActivity extends BaseActivity<LocationPropertiesFragment> {
    public LocationPropertiesActivity() {
        super(App.geti().mainThread, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.screen_with_toolbar);
        getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected LocationPropertiesFragment doCreateFragment(Bundle savedInstanceState) {
        return new LocationPropertiesFragment();
    }

    /** The fragment asked through the activity: the answer goes to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base handling runs first; the fragment then gets the same code, names and results
        // unchanged.
        getFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
