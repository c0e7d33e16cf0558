/*
 * Builds and drives the settings screen for one location: its landscape, season override, home or
 * current-location mode and a child weather fragment. doCreateView reads the location id and home
 * flag from the host intent, resolves them through the location manager and calls updateScreen,
 * which rebuilds the whole screen and is called again after every change. Landscape picking and
 * location search are started for a result and routed by request code through
 * handleActivityResult. While the fragment is paused, weather fragment rebuilds are held in
 * myUpdateWeatherProperties and replayed on resume. On back, done() writes the season override,
 * applies the location manager and finishes with an intent that carries the change flags.
 */
package yo.host.ui.location.properties;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.weather.ids.LocationIds;
import app.weather.service.data.server.YoServer;
import app.core.ui.BaseFragment;
import app.main.PermissionCallback;
import core.permission.PermissionUiController;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.TimeUtils;

import app.core.AppLog;
import rs.lib.mp.thread.ThreadController;
import app.core.platform.device.IntentLauncher;
import platform.android.system.util.PermissionUtil;

import yo.app.R;
import yo.host.App;
import yo.host.LocationPermissions;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;

public class LocationPropertiesFragment extends BaseFragment {
    /**
     * Activity request codes for results routed by handleActivityResult. PERMISSION_RC_LOCATION
     * shares the value 2, but it travels only through the permission controller, so the two never
     * meet.
     */
    public static final int RC_LANDSCAPE_ORGANIZER = 2;
    public static final int RC_LOCATION_SEARCH = 3;
    public static final int PERMISSION_RC_LOCATION = 2;
    private static final String ID_LANDSCAPE = "landscape";
    private PermissionUiController myPermissionUiController;
    /**
     * Set by updateScreen when it runs while paused. onResume posts a weather fragment rebuild and
     * clears the flag.
     */
    private boolean myUpdateWeatherProperties = false;
    /**
     * Id as received from the intent or chosen in search; it may be an alias, while myResolvedId
     * holds its resolution and is overwritten by getLocationInfo in current-location mode.
     */
    private String myLocationId;
    private String myResolvedId;
    private boolean myIsHome;
    /**
     * These three flags start false and are only ever set to true; done() copies them into the
     * result intent.
     */
    private boolean myLocationChanged;
    private boolean myLocationRenamed;
    private boolean myLandscapeChanged;
    private boolean myCanDelete = true;
    /**
     * Season picked in the choice dialog or loaded by updateScreen. done() writes it back only
     * while the override switch is checked.
     */
    private String myOverrideSeasonId = null;
    /**
     * Kept from onCreate so doCreateView builds the weather fragment only on a fresh start, not on
     * restore.
     */
    private Bundle mySavedInstanceState;
    private SwitchCompat mySeasonOverrideSwitch;
    private String[] mySeasonOverrideLabels;
    private AlertDialog myRenameDialog;
    /**
     * True while onGeoLocationEnable is in progress, including while a permission request is
     * pending. The home switch listener ignores changes while it is set, and updateScreen detaches
     * the season switch listener.
     */
    private boolean myIsUpdating;
    /**
     * Set whenever the user is sent to system settings. It survives recreation through
     * onSaveInstanceState, and onResume uses it to recheck the home switch on return.
     */
    private boolean myOpenedSettings;
    private GeoLocationInfo myGeoLocationInfo;
    private String myGeoLocationId;
    private ViewGroup myRootView;
    private TextView myLandscapeTextView;
    private TextView myLandscapeNameTextView;
    private TextView mySeasonOverrideTextView;
    private TextView mySeasonNameTextView;
    private LocationManager myLocationManager;
    /**
     * At most one remote manifest load runs at a time. formatLandscapeSummary returns an empty
     * label while it is pending, onManifestLoadFinish clears it, and doDestroy cancels it.
     */
    private Task2 myManifestLoadTask;
    private boolean myIsAnimating = false;
    private boolean myIsPaused = false;
    private YoSwitch myYoSwitch;
    /**
     * Created lazily by requestSunMoonStateComputer.
     */
    private SunPositionCalc mySunMoonStateComputer;

    public LocationPropertiesFragment() {
        setLogTag("LocationPropertiesFragment");
    }

    private View.OnClickListener onLandscapeClick = (v) -> openLandscapeOrganizer();

    private View.OnClickListener onSeasonOverrideClick = (View v) -> openSeasonChoiceDialog();

    /**
     * Unchecking disables the season views at once. Checking first asks for confirmation: OK
     * enables the views and opens the season picker, while Cancel or dismissal unchecks the
     * switch. That uncheck re-enters this listener with false and disables the views.
     */
    private CompoundButton.OnCheckedChangeListener onOverrideSeasonToggle = new CompoundButton.OnCheckedChangeListener() {
        @Override
        @SuppressLint("NewApi")
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            boolean valueToSet = mySeasonOverrideSwitch.isChecked();
            if (valueToSet == false) {
                setOverrideSeasonEnabled(false);
                return;
            }
            String title = RsLocale.get("Warning").toUpperCase();
            String locationName = getLocationInfo().formatTitle();
            String message;
            // In current-location mode the resolved city title is replaced by a generic label in
            // the warning.
            if (isGeoLocation()) {
                locationName = RsLocale.get("Current Location");
            }
            message = RsLocale.format("Do you really want to override the season for {0}?", locationName);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(message);
            b.setTitle(title);
            b.setPositiveButton("OK", (_1, _2) -> {
                setOverrideSeasonEnabled(true);
                openSeasonChoiceDialog();
            });

            // dialog.cancel() fires the cancel listener below, so Cancel, the back key and an
            // outside tap all revert the switch the same way.
            b.setNegativeButton(RsLocale.get("Cancel"), (dialog, id) -> dialog.cancel());
            b.setOnCancelListener(_1 -> mySeasonOverrideSwitch.setChecked(false));

            AlertDialog dialog = b.create();
            dialog.show();
        }
    };

    /**
     * Detaches itself and clears myManifestLoadTask before checking the outcome, so a later
     * formatLandscapeSummary call may start a new load. On failure the landscape label stays
     * empty.
     */
    private EventListener onManifestLoadFinish = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task2 task = myManifestLoadTask;
            myManifestLoadTask.onFinishSignal.remove(onManifestLoadFinish);
            myManifestLoadTask = null;
            if (!task.isSuccess()) {
                return;
            }
            myLandscapeNameTextView.setText(formatLandscapeSummary());
        }
    };

    /**
     * Back always saves through done() and consumes the event.
     */
    @Override
    public boolean doBackPressed() {
        done();
        return true;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myRootView = (ViewGroup) inflater.inflate(R.layout.location_properties_layout, container, false);

        // The manager must be fetched before resolveId below, and myIsHome must be read before
        // updateWeatherFragment, because isGeoLocation depends on both.
        myLocationManager = App.getInstance().getModel().getLocationManager();


        View advancedSection = myRootView.findViewById(R.id.advanced_section);
        // The advanced section is shown only in developer mode.
        advancedSection.setVisibility(BuildFlags.isDeveloperMode ? View.VISIBLE : View.GONE);

        Intent intent = getIntent();
        myLocationId = intent.getStringExtra("extra_location_id");
        myResolvedId = myLocationManager.resolveId(myLocationId);
        myIsHome = intent.getBooleanExtra("extra_is_home", false);
        // On restore, the previous child weather fragment is left in place instead of being
        // rebuilt here.
        if (mySavedInstanceState == null) {
            updateWeatherFragment();
        }

        // The home section is visible only when the screen opened for the home location.
        myRootView.findViewById(R.id.home_properties).setVisibility(myIsHome ? View.VISIBLE : View.GONE);
        if (myIsHome) {
            setupHomeSection();
        }

        LocationInfo info = getLocationInfo();
        // A missing location is fatal in debug builds. Release builds only report it and continue.
        if (info == null) {
            String message = "myResolvedInfo is null, myResolvedId=" + myResolvedId + ", myLocationId=" + myLocationId + ", myIsGeoLocation=" + isGeoLocation();
            if (BuildFlags.isDebug) {
                throw new RuntimeException(message);
            }
            AppLog.reportError("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
        }
        // A missing extra yields false, which overrides the field's initial true.
        myCanDelete = intent.getBooleanExtra("canDelete", false);


        // updateScreen runs only after ids, the home flag and the manager are set, since every
        // part of it reads them.
        updateScreen();

        // Restores the settings flag so onResume can still recheck the switch after the fragment
        // is recreated.
        if (savedInstanceState != null) {
            myOpenedSettings = savedInstanceState.getBoolean("opened_permissions_settings", false);
        }
        return myRootView;
    }

    @Override
    public void doDestroy() {
        // Disposes the permission controller created in onCreate and cancels any pending manifest
        // load.
        myPermissionUiController.dispose();
        myPermissionUiController = null;
        Task2 manifestLoadTask = myManifestLoadTask;
        if (manifestLoadTask != null) {
            manifestLoadTask.cancel();
        }
    }

    public String getResolvedId() {
        return myResolvedId;
    }

    private void collapseView(final View view) {
        myIsAnimating = true;
        int origHeight = view.getHeight();
        view.setEnabled(false);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(origHeight, 0);
        valueAnimator.addUpdateListener((ValueAnimator arg) -> {
            int value = (Integer) arg.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = value;
            view.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                myIsAnimating = false;
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = origHeight;
                view.setLayoutParams(layoutParams);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /**
     * Saves the screen's state and finishes. The season id is null when the switch is off, which
     * clears any override. In current-location mode the geo info receives it; otherwise the
     * city-level info from resolveCityInfo does. The location-changed extra is true only when the
     * change happened on the home screen. The child weather fragment, if present, adds its own
     * extras, and the manager is invalidated and applied before finishing.
     */
    private void done() {
        Intent intent = new Intent();
        String seasonId = null;
        if (mySeasonOverrideSwitch.isChecked()) {
            seasonId = myOverrideSeasonId;
        }

        LocationInfo info = resolveCityInfo();
        if (isGeoLocation()) {
            myGeoLocationInfo.setSeasonId(seasonId);
            myGeoLocationInfo.apply();
        } else if (info != null) {
            info.setSeasonId(seasonId);
            info.apply();
        }

        intent.putExtra("extra_location_id", myLocationId);
        intent.putExtra("exta_location_changed", myLocationChanged && myIsHome);
        intent.putExtra("extra_location_renamed", myLocationRenamed);
        intent.putExtra("extra_landscape_changed", myLandscapeChanged);
        WeatherPropertiesFragment fragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
        if (fragment != null) {
            fragment.putLocationId(intent);
        }
        myLocationManager.invalidate();
        myLocationManager.apply();
        finishWithResult(Activity.RESULT_OK, intent);
    }

    /**
     * Produces the landscape label. With no landscape mapped to this location it returns
     * "Default"; with a loaded manifest, the localized manifest name. For a remote landscape
     * without a manifest it starts one load and returns "", and onManifestLoadFinish fills in the
     * name later. Any other case returns "".
     */
    private String formatLandscapeSummary() {
        String summary = RsLocale.get("Default");
        String landscapeId = App.getInstance().getLandscapeManager().findLandscapeIdForLocationId(myLocationId);
        if (landscapeId == null) {
            return summary;
        }
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        if (landscapeInfo != null && landscapeInfo.hasManifest()) {
            summary = RsLocale.get(landscapeInfo.getManifest().getName());
        } else if (LandscapeInfo.isRemote(landscapeId)) {
            // A load is already pending, so no second task is started.
            if (myManifestLoadTask != null) {
                return "";
            }
            Task2 task = new LandscapeManifestLoadTask(landscapeId);
            task.onFinishSignal.add(onManifestLoadFinish);
            myManifestLoadTask = task;
            task.start();
            summary = "";
        } else {
            summary = "";
        }
        return summary;
    }

    /**
     * Has side effects that many callers rely on: it refreshes myGeoLocationInfo and, in
     * current-location mode with a known geo location id, re-resolves myResolvedId from the home
     * alias. The returned info is looked up by myResolvedId, so it follows the current geo
     * location.
     */
    private LocationInfo getLocationInfo() {
        myGeoLocationInfo = myLocationManager.getGeoLocationInfo();
        if (isGeoLocation() && myGeoLocationInfo.getLocationId() != null) {
            myResolvedId = myLocationManager.resolveId("#home");
        }
        myGeoLocationId = myLocationManager.getLastGeoLocationId();
        return LocationInfoCollection.geti().get(myResolvedId);
    }

    /**
     * Falls back to "Home ?" when no info is found or its title is null.
     */
    private String getLocationName() {
        String title = null;
        LocationInfo info = getLocationInfo();
        if (info != null) {
            title = info.formatTitleWithSubtitle();
        }
        if (title == null) {
            return RsLocale.get("Home") + " ?";
        }
        return title;
    }

    /**
     * Precedence is current location, then home, then the location's own name, then "?".
     * getLocationInfo is called first for its side effects, even when its result goes unused.
     */
    private String getScreenTitle() {
        String title = null;
        LocationInfo info = getLocationInfo();
        if (isGeoLocation()) {
            title = RsLocale.get("Current Location");
        } else if (myIsHome) {
            title = RsLocale.get("Home");
        } else if (info != null) {
            title = info.getName();
        } else {
            title = "?";
        }
        return title;
    }

    /**
     * Unknown request codes are ignored.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RC_LOCATION_SEARCH:
                onLocationSearchFinish(resultCode, intent);
                return;
            case RC_LANDSCAPE_ORGANIZER:
                onLandscapeOrganizerFinish(resultCode, intent);
                return;
            default:
                return;
        }
    }

    /**
     * Current-location mode applies only to the home screen and only while the manager has it
     * enabled.
     */
    private boolean isGeoLocation() {
        return myIsHome && myLocationManager.isGeoLocationEnabled();
    }

    /**
     * Opens search with an empty query, and the result arrives through onLocationSearchFinish.
     */
    private void onChangeHome() {
        search("", RC_LOCATION_SEARCH);
    }

    /**
     * Leaves current-location mode by pointing both ids at the manager's fixed home id and storing
     * it back as the fixed home.
     */
    private void onGeoLocationDisable() {
        LocationManager manager = App.getInstance().getModel().getLocationManager();
        myResolvedId = myLocationId = manager.getFixedHomeId();
        manager.setGeoLocationEnabled(false);
        myLocationManager.setFixedHomeId(myLocationId);
        myLocationChanged = true;
        updateScreen();
    }

    /**
     * Runs the checks in order. With location services off, it unchecks the switch under
     * myIsUpdating so the listener ignores it, then tries the system location settings; a missing
     * settings screen is ignored. On API 23 and up without fine location permission, it requests
     * the permission; a grant calls this method again, which now reaches the last branch, and a
     * denial unchecks the switch. myIsUpdating stays true until that callback.
     */
    private void onGeoLocationEnable() {
        myIsUpdating = true;
        if (!IntentLauncher.isLocationServiceEnabled(getActivity())) {
            ((YoSwitch) myRootView.findViewById(R.id.use_current)).setChecked(false);
            myIsUpdating = false;
            try {
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            } catch (ActivityNotFoundException e) {
            }
        } else if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            String[] permissions = LocationPermissions.getPermissions();
            myPermissionUiController.requestPermissions(PERMISSION_RC_LOCATION, permissions, new PermissionCallback() {

                @Override
                public void onResult(int[] grantResults) {
                    if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        LocationPropertiesFragment.this.onGeoLocationEnable();
                    } else {
                        ((YoSwitch) myRootView.findViewById(R.id.use_current)).setChecked(false);
                    }
                    myIsUpdating = false;
                }
            });
        } else {
            // With services on and the permission granted, geo mode is turned on. Calling
            // getLocationInfo() here refreshes the resolved id to the home alias before the screen
            // is redrawn.
            myLocationManager.setGeoLocationEnabled(true);
            myLocationChanged = true;
            getLocationInfo();
            updateScreen();
            myIsUpdating = false;
            // The name is read after getLocationInfo has re-resolved to the current location.
            Toast.makeText(getActivity(), RsLocale.get("Current Location") + ": " + getLocationName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Needs a non-null intent with a selected landscape id; otherwise nothing changes and the flag
     * stays false. The landscape is stored on the city-level info, not the alias.
     */
    private void onLandscapeOrganizerFinish(int resultCode, Intent intent) {
        if (intent == null) {
            return;
        }

        String selectedLandscapeId = intent.getStringExtra("selectedLandscapeId");
        if (selectedLandscapeId == null) {
            return;
        }

        myLandscapeChanged = true;
        LocationInfo info = resolveCityInfo();
        if (info != null) {
            info.setLandscapeId(selectedLandscapeId);
            info.apply();
        }
        myLandscapeNameTextView.setText(formatLandscapeSummary());
    }

    /**
     * Only a RESULT_OK result with an intent is used. The picked id replaces both ids; on the home
     * screen it also turns current-location mode off and becomes the fixed home.
     */
    private void onLocationSearchFinish(int resultCode, Intent intent) {
        if (intent == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String id = intent.getStringExtra("extraLocationId");
        myResolvedId = myLocationId = id;
        myLocationChanged = true;
        if (myIsHome) {
            LocationManager manager = App.getInstance().getModel().getLocationManager();
            manager.setGeoLocationEnabled(false);
            manager.setFixedHomeId(id);
        }
        updateScreen();
    }

    /**
     * Makes this location the fixed home and turns current-location mode off. Setting myIsHome
     * switches the screen to home mode, and invalidateOptionsMenu in updateScreen hides "Set as
     * Home".
     */
    private void onMakeHome() {
        LocationManager manager = App.getInstance().getModel().getLocationManager();
        manager.setGeoLocationEnabled(false);
        manager.setFixedHomeId(myLocationId);
        myLocationChanged = true;
        myIsHome = true;
        updateScreen();
    }

    /**
     * Edits the city-level name. Both buttons start with null handlers, and the positive one gets
     * a custom handler once the dialog is shown, because getButton returns a button only after
     * show. The input is trimmed, so "  Paris " is saved as "Paris", and an empty or
     * whitespace-only entry leaves the dialog open. myLocationRenamed is set only when the trimmed
     * name differs from the stored one.
     */
    private void onRename() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(RsLocale.get("Rename"));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rename_location_dialog, null);
        EditText nameEdit = (EditText) view.findViewById(R.id.location_name);
        nameEdit.setHint(RsLocale.get("Name"));

        LocationInfo info = resolveCityInfo();
        String name = info.getName();
        nameEdit.setText(name);
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setSelection(name.length());
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // myRenameDialog tracks the open dialog and is cleared however it closes.
        dialog.setOnDismissListener((DialogInterface dlg) -> myRenameDialog = null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, RsLocale.get("Ok"), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RsLocale.get("Cancel"), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener((DialogInterface dlg) -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Replaces the default handler so an empty name keeps the dialog open
            View.OnClickListener listener = (View view1) -> {
                String name1 = nameEdit.getText().toString();
                if (!TextUtils.isEmpty(name1)) {
                    name1 = name1.trim();
                }
                if (name1.isEmpty()) {
                    return;
                }
                if (!info.getName().equals(name1)) {
                    myLocationRenamed = true;
                }
                info.setName(name1);
                info.apply();
                updateScreen();
                dialog.dismiss();
            };
            button.setOnClickListener(listener);
            InputMethodManager imm = (InputMethodManager) button.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, 0);
        });
        dialog.show();
        myRenameDialog = dialog;

        // Posting defers the keyboard show or hide until the focus change has been processed.
        nameEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> v.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }));
        nameEdit.requestFocus();
    }

    /**
     * which is an index into SeasonMap.SEASONS. The dialog labels are built in that order in
     * updateScreen, so the index maps back to the right season id.
     */
    private void onSeasonOverrideSelected(int which) {
        myOverrideSeasonId = SeasonMap.SEASONS.get(which);
        String seasonName = SeasonMap.SEASON_NAMES.get(myOverrideSeasonId);
        mySeasonNameTextView.setText(RsLocale.get(seasonName));
    }

    /**
     * Passes the currently mapped landscape so the organizer can preselect it in selection mode.
     */
    private void openLandscapeOrganizer() {
        Intent intent = new Intent();
        intent.putExtra("locationId", myLocationId);
        intent.putExtra("resolvedLocationId", myResolvedId);
        String landscapeId = App.getInstance().getLandscapeManager().findLandscapeIdForLocationId(myLocationId);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        intent.putExtra("extra_landscape_selection_mode", true);
        startActivityForResult(intent, RC_LANDSCAPE_ORGANIZER);
    }

    /**
     * Maps the resolved location to its city id and returns that entry. getLocationInfo must find
     * a location here, since its id is read directly.
     */
    private LocationInfo resolveCityInfo() {
        LocationInfo info = getLocationInfo();
        String resolvedId = myLocationManager.resolveCityId(info.getId());
        return LocationInfoCollection.geti().get(resolvedId);
    }

    /**
     * Without a location server URL the search is only logged and not launched, so no result will
     * arrive.
     */
    private void search(String query, int requestCode) {
        Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("query", query);
        String locationServerUrl = YoServer.locationServerUrl;
        if (locationServerUrl != null) {
            intent.putExtra("extraServerUrl", locationServerUrl);
        } else {
            AppLog.logWarning("locationServerUrl is null, skipped");
            return;
        }
        intent.putExtra("extraLanguage", RsLocale.toLanguageCode(RsLocale.getLocale()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only the enabled state of the season views changes; the switch is left alone.
     */
    private void setOverrideSeasonEnabled(boolean value) {
        mySeasonOverrideTextView.setEnabled(value);
        mySeasonNameTextView.setEnabled(value);
    }

    /**
     * Runs from updateScreen on every refresh, so it re-reads permission and service state each
     * time. The near-me icon appears only in current-location mode with fine location permission.
     * The listener is removed before the initial setChecked so syncing the switch does not trigger
     * enable or disable; the switch starts checked only with the mode on, the permission held and
     * location services enabled.
     */
    private void setupHomeSection() {
        ImageView imageHome = (ImageView) myRootView.findViewById(R.id.image_home);
        boolean isGeoLocation = isGeoLocation();
        boolean hasGeoPermission = PermissionUtil.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
        imageHome.setImageResource(isGeoLocation && hasGeoPermission ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp);
        Button changeButton = (Button) myRootView.findViewById(R.id.change_button);
        changeButton.setOnClickListener((View v) -> onChangeHome());
        changeButton.setText(RsLocale.get("Change"));
        myYoSwitch = (YoSwitch) myRootView.findViewById(R.id.use_current);
        myYoSwitch.setText(RsLocale.get("Use current location"));
        myYoSwitch.setOnCheckedChangeListener(null);
        myYoSwitch.setChecked(isGeoLocation && hasGeoPermission && IntentLauncher.isLocationServiceEnabled(getActivity()));
        // While not updating: a blocked permission shows the explanation dialog and reverts the
        // switch; disabled services open location settings and revert; otherwise the new state
        // enables or disables current-location mode.
        myYoSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (!myIsUpdating) {
                if (isChecked && Build.VERSION.SDK_INT >= 23 && IntentLauncher.isPermissionBlocked(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                    showGeoLocationPermissionBlockedDialog();
                    myYoSwitch.setChecked(false);
                } else if (!IntentLauncher.isLocationServiceEnabled(getActivity())) {
                    myOpenedSettings = true;
                    IntentLauncher.openLocationSettings(getActivity());
                    myYoSwitch.setChecked(false);
                } else if (isChecked) {
                    onGeoLocationEnable();
                } else {
                    onGeoLocationDisable();
                }
            }
        });
        TextView nameHome = (TextView) myRootView.findViewById(R.id.name_home);
        nameHome.setText(getLocationName());
    }

    /**
     * Explains that location access is blocked and offers a button to the app's system settings.
     * Pressing it sets myOpenedSettings so onResume can recheck the switch.
     */
    private void showGeoLocationPermissionBlockedDialog() {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        StringBuilder sb = new StringBuilder();
        sb.append(RsLocale.get("Location access restricted for YoWindow."));
        sb.append(" ");
        sb.append(RsLocale.get("Enable location access in YoWindow system settings."));
        builder.setMessage(sb.toString());
        DialogInterface.OnClickListener onOpenSettingsListener = (DialogInterface dialog, int id) -> {
            Intent intent = IntentLauncher.createAppSettingsIntent(getActivity());
            startActivity(intent);
            myOpenedSettings = true;
        };
        String title = RsLocale.format("Open {0}", RsLocale.getSettingsTitle());
        builder.setPositiveButton(title, onOpenSettingsListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rebuilds the whole screen from the current ids and flags. The weather fragment rebuild is
     * deferred while paused and replayed from onResume. Listeners and view fields are looked up
     * and reassigned on every call.
     */
    private void updateScreen() {
        if (myIsPaused) {
            myUpdateWeatherProperties = true;
        } else {
            updateWeatherFragment();
        }

        invalidateOptionsMenu();
        setTitle(getScreenTitle());
        TextView textView = (TextView) myRootView.findViewById(R.id.weatherCaption);
        textView.setText(RsLocale.get("Weather"));

        myRootView.findViewById(R.id.landscape_label).setOnClickListener(onLandscapeClick);
        myLandscapeTextView = (TextView) myRootView.findViewById(R.id.landscape_title);
        myLandscapeTextView.setText(RsLocale.get("Landscape"));
        myLandscapeNameTextView = (TextView) myRootView.findViewById(R.id.landscape_name);
        myLandscapeNameTextView.setText(formatLandscapeSummary());
        LocationInfo info = resolveCityInfo();
        // The season override row is shown only in debug builds and when a city-level location
        // exists.
        boolean showSeasonOverride = BuildFlags.isDebug && info != null;

        TextView advancedCaption = (TextView) myRootView.findViewById(R.id.advancedCaption);
        advancedCaption.setText(RsLocale.get("Advanced"));
        myRootView.findViewById(R.id.season_override).setVisibility(showSeasonOverride ? View.VISIBLE : View.GONE);
        mySeasonOverrideTextView = (TextView) myRootView.findViewById(R.id.title_season_override);
        mySeasonOverrideTextView.setText(RsLocale.get("Override current season"));
        mySeasonOverrideTextView.setOnClickListener(onSeasonOverrideClick);

        // The stored override comes from the geo info in current-location mode, otherwise from the
        // city info, or summer when there is no info. A null value means no override: the switch
        // is unchecked, the views are disabled, and winter is kept only as the picker's
        // preselection. For example, a city with no override shows winter, with the switch off.
        String seasonId = isGeoLocation() ? myGeoLocationInfo.getSeasonId() : info != null ? info.getSeasonId() : SeasonMap.SEASON_SUMMER;
        myOverrideSeasonId = seasonId;
        if (seasonId == null) {
            myOverrideSeasonId = SeasonMap.SEASON_WINTER;
        }
        String seasonName = SeasonMap.SEASON_NAMES.get(myOverrideSeasonId);
        mySeasonNameTextView = (TextView) myRootView.findViewById(R.id.season_name);
        mySeasonNameTextView.setOnClickListener(onSeasonOverrideClick);
        mySeasonNameTextView.setVisibility(seasonName != null ? View.VISIBLE : View.GONE);
        if (seasonName != null) {
            mySeasonNameTextView.setText(RsLocale.get(seasonName));
        }
        boolean isSeasonOverrideSet = seasonId != null;
        mySeasonOverrideSwitch = (SwitchCompat) myRootView.findViewById(R.id.override_season);
        // While myIsUpdating is set the listener is detached, so the programmatic setChecked below
        // does not run onOverrideSeasonToggle.
        if (myIsUpdating) {
            mySeasonOverrideSwitch.setOnCheckedChangeListener(null);
        }
        mySeasonOverrideSwitch.setChecked(isSeasonOverrideSet);
        mySeasonOverrideSwitch.setOnCheckedChangeListener(onOverrideSeasonToggle);

        setOverrideSeasonEnabled(isSeasonOverrideSet);

        // Labels follow SeasonMap.SEASONS order, which openSeasonChoiceDialog and
        // onSeasonOverrideSelected rely on.
        mySeasonOverrideLabels = new String[SeasonMap.SEASONS.size()];
        int k = 0;
        int N = SeasonMap.SEASONS.size();
        for (; k < N; k++) {
            String id = SeasonMap.SEASONS.get(k);
            mySeasonOverrideLabels[k] = RsLocale.get(SeasonMap.SEASON_NAMES.get(id));
        }
        // The location id row appears in developer mode or when debug logging is on.
        boolean showAdvanced = BuildFlags.isDeveloperMode || AppLog.isDebug;
        myRootView.findViewById(R.id.locationIdBlock).setVisibility(showAdvanced ? View.VISIBLE : View.GONE);
        if (showAdvanced) {
            TextView locationIdLabel = (TextView) myRootView.findViewById(R.id.locationIdLabel);
            locationIdLabel.setText(RsLocale.get("Location ID"));
            TextView locationIdView = (TextView) myRootView.findViewById(R.id.locationId);
            locationIdView.setText(LocationIds.stripPrefix(myResolvedId));
            locationIdView.setVisibility(showAdvanced ? View.VISIBLE : View.GONE);
        }
        setupHomeSection();
    }

    /**
     * In current-location mode it hides the weather caption and removes any existing child
     * fragment. Otherwise it replaces the container with a new WeatherPropertiesFragment
     * configured for this location and its default current and forecast providers. The
     * isGeoLocation argument is always false on that path, since current-location mode returns
     * earlier.
     */
    private void updateWeatherFragment() {
        boolean geoLocation = isGeoLocation();
        myRootView.findViewById(R.id.weatherCaption).setVisibility(geoLocation ? View.GONE : View.VISIBLE);
        if (geoLocation) {
            WeatherPropertiesFragment fragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
            if (fragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                return;
            }
            return;
        }

        WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();
        Bundle args = new Bundle();
        args.putString("extra_location_id", myLocationId);
        args.putBoolean("isGeoLocation", isGeoLocation());
        LocationInfo info = getLocationInfo();
        // A missing location is only logged; the fragment is still built from myLocationId.
        if (info == null) {
            AppLog.logError("locationInfo is null, myResolvedId=" + myResolvedId);
        }
        TimeUtils.refresh();
        String currentProviderId = myLocationManager.resolveDefaultProviderId(myLocationId, "current");
        args.putString("defaultCurrentProviderId", currentProviderId);
        String forecastProviderId = myLocationManager.resolveDefaultProviderId(myLocationId, "forecast");
        args.putString("defaultForecastProviderId", forecastProviderId);
        fragment.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.weather_section, fragment);
        transaction.commit();
    }

    /**
     * The permission controller must exist before onGeoLocationEnable runs and is disposed in
     * doDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySavedInstanceState = savedInstanceState;
        setOptionsMenuEnabled(true);
        myPermissionUiController = new PermissionUiController(getActivity());
    }

    /**
     * Rename is offered only when the location resolves, and "Set as Home" only when this is not
     * already home.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.location_properties_menu, menu);
        MenuItem rename = menu.findItem(R.id.action_rename);
        rename.setTitle(RsLocale.get("Rename"));
        rename.setVisible(getLocationInfo() != null);
        MenuItem makeHome = menu.findItem(R.id.action_make_home);
        makeHome.setTitle(RsLocale.get("Set as Home"));
        makeHome.setVisible(myIsHome == false);
    }

    /**
     * The toolbar home button behaves like back. Rename and make-home still fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            doBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_rename) {
            onRename();
        }
        if (item.getItemId() == R.id.action_make_home) {
            onMakeHome();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the fragment paused so updateScreen defers weather fragment transactions.
     */
    @Override
    public void onPause() {
        myIsPaused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        myPermissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both tasks are posted to the main thread and run after resume completes. The first replays a
     * deferred weather rebuild. The second runs once after a trip to settings: on API 23 and up,
     * if the switch is off, the permission is not blocked and location services are on, it checks
     * the switch, and the switch listener then enables current-location mode.
     */
    @Override
    public void onResume() {
        myIsPaused = false;
        ThreadController.main.post(() -> {
            if (myUpdateWeatherProperties) {
                updateWeatherFragment();
                myUpdateWeatherProperties = false;
            }
        });
        ThreadController.main.post(() -> {
            if (!myOpenedSettings) {
                return;
            }

            myOpenedSettings = false;
            if (myYoSwitch.isChecked()) {
                return;
            } else if (Build.VERSION.SDK_INT < 23) {
                return;
            } else {
                boolean permissionBlocked = IntentLauncher.isPermissionBlocked(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
                boolean hasLocationService = IntentLauncher.isLocationServiceEnabled(getActivity());
                if (!permissionBlocked && hasLocationService) {
                    myYoSwitch.setChecked(true);
                }
            }

        });
        super.onResume();
    }

    /**
     * Persists only the settings flag; doCreateView restores it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("opened_permissions_settings", myOpenedSettings);
    }

    /**
     * Preselects the current override. indexOf returns -1 for an unknown id, which leaves no item
     * selected. Picking an item stores it and closes the dialog, while cancelling unchecks the
     * override switch.
     */
    protected void openSeasonChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int value = SeasonMap.SEASONS.indexOf(myOverrideSeasonId);
        builder.setTitle(RsLocale.get("Override current season"));
        builder.setSingleChoiceItems(mySeasonOverrideLabels, value, (DialogInterface dialog, int which) -> {
            onSeasonOverrideSelected(which);
            dialog.dismiss();
        });
        builder.setOnCancelListener((DialogInterface dialog) -> mySeasonOverrideSwitch.setChecked(false));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Created lazily on first request, and the same instance is reused for the life of the
     * fragment.
     */
    public SunPositionCalc requestSunMoonStateComputer() {
        if (mySunMoonStateComputer == null) {
            mySunMoonStateComputer = new SunPositionCalc();
        }
        return mySunMoonStateComputer;
    }
}
