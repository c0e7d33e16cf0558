/*
 * Hosts RadarFragment inside the radar layout.
 */
package yo.radar;

import android.os.Bundle;

import app.core.ui.BaseActivity;
import yo.app.R;
import yo.host.App;

/**
 * The radar screen: its layout holds the map, the controls and the scene container that
 * RadarFragment looks up (the fragment makes no view of its own); the intent's extras are the
 * fragment's (extra_lat, extra_long, extra_loc_cat, extra_api, extra_base_url, …).
 */
public class RadarActivity extends BaseActivity<RadarFragment> {
    public RadarActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.radar_activity);
        // Only on first creation: after a recreate, the fragment manager restores the fragment,
        // and adding it again would give two.
        if (savedInstanceState == null) {
            // commitNow adds it at once, so the fragment exists when doCreate returns.
            getSupportFragmentManager().beginTransaction().add(new RadarFragment(), "radar").commitNow();
        }
    }
}
