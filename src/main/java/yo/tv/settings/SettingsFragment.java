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
import base.android.AppLog;
import base.android.app.intent.IntentLauncher;
import rs.lib.mp.ExceptionUtils;
import rs.lib.mp.Platform;
import rs.lib.mp.locale.Localizer;
import rs.lib.util.StringUtils;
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

	private String getSoundLabel() {
		int percent = (int) (SoundOptions.getVolume() * 100.0F);
		return percent + "%";
	}

	private String getWeatherLabel() {
		WeatherManager manager = WeatherManager.getInstance();
		String current = manager.getProviderId("current");
		String forecast = manager.getProviderId("forecast");

		return WeatherSettingsFragment.getProviderLabel(current) + " / " + WeatherSettingsFragment.getProviderLabel(forecast);
	}

	private String getUnitsLabel() {
		return UnitsLabels.getLabel();
	}

	private void openDaydream() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Opens the daydream screen of the stock Android TV settings app directly. Devices
			// without that app end up in the not-found branch.
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			this.getActivity().startActivity(intent);
			// The intent is started twice: once directly and once through IntentLauncher.
			IntentLauncher.launch(getActivity(), intent);
		}
		catch(ActivityNotFoundException e) {
			AppLog.w("TV Daydream activity not found");
			Toast.makeText(getActivity(), Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			AppLog.e("TV Daydream activity crashed", "" + e + ", trace...\n" + ExceptionUtils.getStackTraceText(e));
			// If the launch fails in any other way, an in-app fallback screen is shown instead.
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
		String title = Localizer.localize(label);
		// If "Options" has no translation for the current locale, the English title "Settings" is
		// used instead.
		if (title.equals(label)) {
			title = "Settings";
		}

		return new GuidanceStylist.Guidance(title, null,
				this.getString(R.string.app_name), ContextCompat.f(
				this.getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void D(GuidedAction action) {
		// The action ids are set in w: 1 daydream, 2 units, 3 sound, 5 weather. Id 4 is never
		// created there.
		int id = (int)action.b();
		switch(id) {
			case 1:
				this.openDaydream();
				break;
			case 2:
				this.openSoundSettings();
				break;
			case 3:
				this.openUnitsSettings();
				break;
			case 4:
				this.logLocations();
				break;
			case 5:
				this.openWeatherSettings();
				break;
		}

		super.D(action);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Labels are refreshed on each start so that changes made in the sub-screens show up when
		// the user comes back. The daydream row has no dynamic label.
		this.unitsAction.L(this.getUnitsLabel());
		if (this.weatherAction != null) {
			this.weatherAction.L(this.getWeatherLabel());
		}

		if (this.soundAction != null) {
			this.soundAction.L(this.getSoundLabel());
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
	public void w(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The daydream entry is hidden for Amazon store builds and on Amazon-made devices.
		if(PlatformInfo.store != AppConfig.Store.AMAZON && !(Platform.isAndroid && StringUtils.equals(Build.MANUFACTURER, "Amazon"))) {
			String title = Localizer.localize("Daydream");
			GuidedAction.Builder b = new GuidedAction.Builder( this.getActivity() );
			b.d(1);
			b.e(title);
			b.c(Localizer.localize("Set As Daydream"));
			this.daydreamAction = b.f();
			actions.add( this.daydreamAction );
		}

		String description = this.getUnitsLabel();
		String title = Localizer.localize("Units");
		GuidedAction.Builder b = new GuidedAction.Builder( this.getActivity() );
		b.d(2);
		b.e(title);
		b.c(description);
		this.unitsAction = b.f();
		actions.add( this.unitsAction );

		description = this.getWeatherLabel();
		title = Localizer.localize("Weather");
		b = new GuidedAction.Builder( this.getActivity() );
		// Ids are not in display order, because D dispatches by id, not by position.
		b.d( 5 );
		b.e(title);
		b.c(description);
		this.weatherAction = b.f();
		actions.add( this.weatherAction );

		description = this.getSoundLabel();
		title= Localizer.localize("Sound");
		b = new GuidedAction.Builder( this.getActivity() );
		b.d(3);
		b.e(title);
		b.c(description);
		this.soundAction = b.f();
		actions.add( this.soundAction );
		super.w(actions, savedInstanceState);
	}
}
