/*
 * Hosts a location search controller inside a fragment and turns its selection event into the
 * activity result. The controller and its result router are created in onCreate, before any view
 * exists. The selection listener is added in doCreateView and removed in onDestroyView. A home
 * pick returns "#home", an empty id cancels, and any other id is first added to the recents list.
 * onResume opens the controller over the search view and the activity's fragment placeholder when
 * it is not already shown.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.main.ActivityRouter;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.host.App;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.lib.model.location.LocationManager;

public class LocationPickerFragment extends app.core.ui.BaseFragment {
	private LocationSearchController organizer;
	private LocationSearchView searchView;
	private ActivityRouter resultHandler;
	private ViewGroup placeholder;

	public LocationPickerFragment() {
		setLogTag("LocationPickerFragment");
	}

	/**
	 * Records a picked id in the recents list; empty ids and home picks are skipped, and ids
	 * already present are left alone, so apply() runs only when the list really changed.
	 */
	private void saveRecent(String locationId, boolean home) {
		if (TextUtils.isEmpty(locationId)) {
			return;
		}
		if (home) return;
		LocationManager locationManager = App.geti().getModel().getLocationManager();
		if (locationManager.hasRecent(locationId)) return;
		locationManager.putToRecentsAndPurgeOld(locationId);
		locationManager.apply();
	}

	@Override
	public boolean doBackPressed() {
		return organizer.handleBackPressed();
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_picker_fragment, container, false);
		searchView = view.findViewById(R.id.search_view_root);
		searchView.init();
		placeholder = getActivity().findViewById(R.id.fragment_placeholder);
        // Saving to recents happens before finish(), so the recents list is updated even though
        // the activity is closing.
        organizer.selectionSignal.add((EventListener<Event>) event -> {
            LocationSearchController.SelectionResult result = (LocationSearchController.SelectionResult) event;
            saveRecent(result.locationId,  result.home);
            Intent intent = new Intent();

            String id = result.locationId;
            // Home picks send the fixed marker "#home" instead of their id, so the caller can tell
            // them apart from a normal location.
            intent.putExtra("locationId", result.home ? "#home" : id);
            getActivity().setResult(Activity.RESULT_OK, intent);
            // An empty id overrides the OK result set just above, and RESULT_CANCELED carries no
            // intent, so the caller gets no extras.
            if (TextUtils.isEmpty(result.locationId)) {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            getActivity().finish();
            // Zero animation ids make the activity close without a transition.
            getActivity().overridePendingTransition(0, 0);
        });
		return view;
	}

	@Override
	public void doDestroy() {
		organizer.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultHandler.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The router must exist before the controller is built, because attachLauncher hands it
		// over and onActivityResult forwards results to it.
		resultHandler = new ActivityRouter(17);

		organizer = new LocationSearchController(this);
		organizer.setWeatherDisabled(true);
		organizer.attachLauncher(resultHandler);
	}

	@Override
	public void onDestroyView() {
		// The controller outlives the view because it is created in onCreate, so without this a
		// recreated view would add a second selection listener.
		organizer.selectionSignal.removeAll();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The guard stops a resume, for example after returning from another activity, from
		// reopening a controller that is already shown.
		if (!organizer.isShown()) {
			organizer.open(searchView, placeholder);
		}
	}
}
