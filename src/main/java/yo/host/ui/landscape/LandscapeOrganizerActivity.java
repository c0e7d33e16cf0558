/*
 * A screen that lists landscapes to choose for a location. It resolves the location to its city
 * and reads the city's landscape items from its server info. When that list lacks the current
 * choice, it adds it. The items show in a single-choice list, and a tap ends the screen with the
 * tapped id.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.BaseActivity;
import rs.lib.mp.locale.RsLocale;
import yo.app.R;
import yo.host.App;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

/**
 * Picks a landscape for a location (request 2): the one in selectedLandscapeId (checked) and the
 * location's landscapes that the location server names; a tap returns its id as selectedLandscapeId.
 */
public class LandscapeOrganizerActivity extends BaseActivity {
    /**
     * Holds landscape ids in the same order as the list's names, so a row position picks its id.
     */
    private final List<String> ids = new ArrayList<>();

    public LandscapeOrganizerActivity() {
        super(App.geti().mainThread);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.screen_with_toolbar);
        getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(RsLocale.get("Landscape"));
        Intent intent = getIntent();
        String locationId = intent.getStringExtra("resolvedLocationId");
        // resolvedLocationId wins over locationId when both are given.
        if (locationId == null) locationId = intent.getStringExtra("locationId");
        String cityId = App.geti().getModel().getLocationManager().resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().getOrNull(cityId);
        List<String> names = new ArrayList<>();
        // With no location info or no landscape items, the list holds only the chosen landscape,
        // if there is one.
        ServerLocationInfo.LandscapeItem[] items = info == null ? null : info.serverInfo.getLandscapeItems();
        if (items != null) {
            for (ServerLocationInfo.LandscapeItem item : items) {
                ids.add(LandscapeServer.resolvePhotoLandscapeUrl(item.shortId));
                names.add(item.name);
            }
        }
        String selectedId = intent.getStringExtra("selectedLandscapeId");
        // A chosen id missing from the server list goes first in both lists, keeping them aligned.
        // Server items A and B with chosen X give ids X, A, B, and row 0 is checked.
        if (selectedId != null && !ids.contains(selectedId)) {
            LandscapeInfo landscape = LandscapeInfoCollection.geti().get(selectedId);
            ids.add(0, selectedId);
            // A landscape without a manifest shows its raw id.
            names.add(0, landscape != null && landscape.hasManifest() ? landscape.getManifest().getName() : selectedId);
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        int selected = ids.indexOf(selectedId);
        if (selected != -1) list.setItemChecked(selected, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("selectedLandscapeId", ids.get(position)));
            finish();
        });
        this.<android.view.ViewGroup>findViewById(R.id.fragment_container).addView(list);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
