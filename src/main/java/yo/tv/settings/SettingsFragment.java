/*
 * Top-level TV settings menu. It has Daydream, Units, Weather and Sound rows, and each row's
 * description shows its current value. Clicks are dispatched by action id, and each one pushes a
 * sub-screen with GuidedStepFragment.add, except Daydream, which opens the system daydream
 * settings. onStart refreshes the descriptions, so values changed on a sub-screen show on return.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.main.UnitsLabels;
import app.weather.cache.WeatherManager;
import app.core.AppLog;
import app.core.platform.device.IntentLauncher;
import rs.lib.mp.ExceptionUtil;
import rs.lib.mp.Platform;
import rs.lib.mp.locale.RsLocale;
import rs.lib.util.StringUtil;
import yo.app.R;
import yo.host.core.AppConfig;
import yo.host.core.PlatformInfo;
import yo.host.settings.SoundOptions;

@SuppressLint("NewApi")
public class SettingsFragment extends GuidedStepFragment {
	private GuidedAction weatherAction;
	private GuidedAction soundAction;
	private GuidedAction unitsAction;
	private GuidedAction daydreamAction;

	/**
	 * Converts the volume fraction to a truncated percent: 0.755 gives 75.5, which becomes "75%".
	 */
	private String getSoundLabel() {
		int percent = (int) (SoundOptions.getVolume() * 100.0F);
		return percent + "%";
	}

	/**
	 * Gives "current / forecast", where a null id is shown as the localized "Default".
	 */
	private String getWeatherLabel() {
		WeatherManager manager = WeatherManager.getInstance();
		String current = manager.getSelectedProviderId("current");
		String forecast = manager.getSelectedProviderId("forecast");

		return WeatherSettingsFragment.getProviderLabel(current) + " / " + WeatherSettingsFragment.getProviderLabel(forecast);
	}

	private String getUnitsLabel() {
		return UnitsLabels.getLabel();
	}

	/**
	 * Opens the system TV daydream activity by explicit class name. A missing activity logs a
	 * warning and shows an error toast; any other exception is logged with its trace, and the
	 * fallback screen is shown.
	 */
	private void openDaydream() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			IntentLauncher.launch(getActivity(), intent);
		}
		catch(ActivityNotFoundException e) {
			AppLog.w("TV Daydream activity not found");
			Toast.makeText(getActivity(), RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			AppLog.e("TV Daydream activity crashed", "" + e + ", trace...\n" + ExceptionUtil.format(e));
			GuidedStepFragment.add(this.getFragmentManager(), new DaydreamFallbackFragment());
		}
	}

	private void logLocations() {
		AppLog.d("onLocations()");
	}

	private void openUnitsSettings() {
		GuidedStepFragment.add(this.getFragmentManager(), new UnitsSettingsFragment());
	}

	private void openSoundSettings() {
		GuidedStepFragment.add(this.getFragmentManager(), new SoundSettingsFragment());
	}

	private void openWeatherSettings() {
		GuidedStepFragment.add(this.getFragmentManager(), new WeatherSettingsFragment());
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String label = "Options";
		String title = RsLocale.localize(label);
		// When localize returns the key unchanged, "Settings" is shown instead.
		if (title.equals(label)) {
			title = "Settings";
		}

		return new GuidanceStylist.Guidance(title, null,
				this.getString(R.string.app_name), ContextCompat.getDrawable(
				this.getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The action ids are set in onCreateActions: 1 daydream, 2 units, 3 sound, 5 weather. Id 4 is never
		// created there.
		int id = (int)action.getId();
		switch(id) {
			case 1:
				this.openDaydream();
				break;
			case 2:
				this.openUnitsSettings();
				break;
			case 3:
				this.openSoundSettings();
				break;
			case 4:
				this.logLocations();
				break;
			case 5:
				this.openWeatherSettings();
				break;
		}

		// The base handler runs after the dispatch for every id.
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();

		// unitsAction is always created in onCreateActions, so it needs no null check.
		this.unitsAction.setDescription(this.getUnitsLabel());
		if (this.weatherAction != null) {
			this.weatherAction.setDescription(this.getWeatherLabel());
		}

		if (this.soundAction != null) {
			this.soundAction.setDescription(this.getSoundLabel());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The Daydream row is skipped for Amazon store builds and for Android devices whose
		// manufacturer is Amazon; daydreamAction stays null then.
		if(PlatformInfo.store != AppConfig.Store.AMAZON && !(Platform.isAndroid && StringUtil.equals(Build.MANUFACTURER, "Amazon"))) {
			String title = RsLocale.localize("Daydream");
			GuidedAction.Builder b = new GuidedAction.Builder( this.getActivity() );
			b.id(1);
			b.title(title);
			b.description(RsLocale.localize("Set As Daydream"));
			this.daydreamAction = b.build();
			actions.add( this.daydreamAction );
		}

		String description = this.getUnitsLabel();
		String title = RsLocale.localize("Units");
		GuidedAction.Builder b = new GuidedAction.Builder( this.getActivity() );
		b.id(2);
		b.title(title);
		b.description(description);
		this.unitsAction = b.build();
		actions.add( this.unitsAction );

		description = this.getWeatherLabel();
		title = RsLocale.localize("Weather");
		b = new GuidedAction.Builder( this.getActivity() );
		// Ids are not in display order, because onGuidedActionClicked dispatches by id, not by position.
		b.id( 5 );
		b.title(title);
		b.description(description);
		this.weatherAction = b.build();
		actions.add( this.weatherAction );

		description = this.getSoundLabel();
		title= RsLocale.localize("Sound");
		b = new GuidedAction.Builder( this.getActivity() );
		b.id(3);
		b.title(title);
		b.description(description);
		this.soundAction = b.build();
		// Sound is added last but uses id 3.
		actions.add( this.soundAction );
		super.onCreateActions(actions, savedInstanceState);
	}
}
