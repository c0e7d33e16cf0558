package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.util.HashMap;
import java.util.Map;

import core.common.platform.device.IntentLauncher;

import app.core.ui.BaseActivity;

import rs.lib.mp.locale.Localization;

import yo.app.R;
import yo.host.App;
import yo.host.settings.NotificationOptions;
import yo.lib.model.repository.Options;

/**
 * Hosts the notification preference fragment in the window content area.
 */
public class NotificationSettingsActivity extends BaseActivity {
	public NotificationSettingsActivity() {
		super(App.getInstance().mainThread, android.R.id.content);
	}

	public static class NotificationPreferenceFragment extends BasePreferenceFragment {
		// notification channel id -> key of the preference it controls
		private final Map<String, String> alertKeys;

		public NotificationPreferenceFragment() {
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put("landscapes", "enable_landscape_notification");
			hashMap.put("temperature_notification", "temperature_leap");
			hashMap.put("warnings", "umbrella");
			hashMap.put("prima", "show");
			this.alertKeys = hashMap;
		}

		/**
		 * The "show" switch is always expected to exist. Other preferences may be missing, for
		 * example when removed for the Android version, so null is skipped.
		 */
		private void savePreferences() {
			NotificationOptions.setNotificationsEnabled(((SwitchPreferenceCompat) d("show")).F0());
			TwoStatePreference preference = (SwitchPreferenceCompat) d("show_on_lock_screen");
			if (preference != null) {
				NotificationOptions.setEnableOnLockScreen(preference.F0());
			}
			TwoStatePreference preference2 = (SwitchPreferenceCompat) d("umbrella");
			if (preference2 != null) {
				NotificationOptions.setRainEnabled(preference2.F0());
			}
			TwoStatePreference preference3 = (SwitchPreferenceCompat) d("temperature_leap");
			if (preference3 != null) {
				NotificationOptions.setTemperatureLeapEnabled(preference3.F0());
			}
			TwoStatePreference preference4 = (SwitchPreferenceCompat) d("show_temperature_in_status_bar");
			if (preference4 != null) {
				NotificationOptions.setTemperatureEnabled(preference4.F0());
			}
			TwoStatePreference preference5 = (SwitchPreferenceCompat) d("show_forecast");
			if (preference5 != null) {
				NotificationOptions.setForecastEnabled(preference5.F0());
			}
			TwoStatePreference preference6 = (SwitchPreferenceCompat) d("enable_landscape_notification");
			if (preference6 != null) {
				NotificationOptions.setLandscapeNotificationsEnabled(preference6.F0());
			}
			// A theme is only saved when one is selected.
			ListPreference listPreference = (ListPreference) d("theme");
			if (!(listPreference == null || listPreference.R0() == null)) {
				NotificationOptions.setTheme(listPreference.R0());
			}
			// Writes all the changes above in one batch.
			Options.getWrite().apply();
		}

		/**
		 * Shows the alert row and greys out the switches while notifications are off for the whole
		 * app, then checks each channel.
		 */
		private void updateAlertState() {
			boolean notificationsEnabled = IntentLauncher.areNotificationsEnabled(getActivity());
			AlertPreference preference = (AlertPreference) d("notifications_disabled");
			preference.z0(!notificationsEnabled);
			if (!notificationsEnabled) {
				// The tap action is set only when the alert is shown; when the alert is hidden, an
				// action set earlier is left as it was.
				preference.onAction = () -> {
					IntentLauncher.openNotificationSettings(getActivity());
					return null;
				};
			}
			for (String prefKey : this.alertKeys.values()) {
				d(prefKey).l0(notificationsEnabled);
			}
			setDependentPrefsEnabled(notificationsEnabled);
			if (notificationsEnabled) {
				for (String channelId : this.alertKeys.keySet()) {
					boolean channelEnabled = IntentLauncher.isNotificationChannelEnabled(getActivity(), channelId);
					String prefKey = this.alertKeys.get(channelId);
					AlertPreference preference2 = (AlertPreference) d("alert_" + prefKey);
					preference2.z0(!channelEnabled);
					if (!channelEnabled) {
						preference2.onAction = () -> {
							IntentLauncher.openNotificationChannelSettings(getActivity(), channelId);
							return null;
						};
					}
					d(prefKey).l0(channelEnabled);
					// The "show" channel also decides the lock screen, forecast and status bar
					// rows, because they depend on it.
					if (prefKey.equals("show")) {
						setDependentPrefsEnabled(channelEnabled);
					}
				}
			}
		}

		/**
		 * Copies the stored values into the widgets, hides every alert until updateAlertState
		 * runs, and registers this fragment as listener.
		 */
		private void bindPreferences() {
			AlertPreference preference = (AlertPreference) d("notifications_disabled");
			preference.z0(false);
			preference.setMessage(Localization.get("Notifications disabled"));
			for (String prefKey : this.alertKeys.values()) {
				AlertPreference preference2 = (AlertPreference) d("alert_" + prefKey);
				preference2.z0(false);
				preference2.setMessage(Localization.get("Notification disabled"));
			}
			SwitchPreferenceCompat compat = (SwitchPreferenceCompat) d("show");
			compat.G0(NotificationOptions.isNotificationsEnabled());
			compat.u0(this);
			SwitchPreferenceCompat compat2 = (SwitchPreferenceCompat) d("show_on_lock_screen");
			if (compat2 != null) {
				compat2.G0(NotificationOptions.isEnableOnLockScreen());
				compat2.u0(this);
			}
			SwitchPreferenceCompat compat3 = (SwitchPreferenceCompat) d("show_temperature_in_status_bar");
			if (compat3 != null) {
				compat3.G0(NotificationOptions.isTemperatureEnabled());
				compat3.u0(this);
			}
			SwitchPreferenceCompat compat4 = (SwitchPreferenceCompat) d("show_forecast");
			if (compat4 != null) {
				compat4.G0(NotificationOptions.isForecastEnabled());
				compat4.u0(this);
			}
			SwitchPreferenceCompat compat5 = (SwitchPreferenceCompat) d("umbrella");
			if (compat5 != null) {
				compat5.G0(NotificationOptions.isRainEnabled());
				compat5.u0(this);
			}
			SwitchPreferenceCompat compat6 = (SwitchPreferenceCompat) d("temperature_leap");
			if (compat6 != null) {
				compat6.G0(NotificationOptions.isTemperatureLeapEnabled());
				compat6.u0(this);
			}
			ListPreference listPreference = (ListPreference) d("theme");
			if (listPreference != null) {
				listPreference.V0(NotificationOptions.getNotificationTheme());
				listPreference.t0(this);
				// The summary shows the entry for the stored theme value.
				listPreference.w0(listPreference.P0());
			}
			SwitchPreferenceCompat compat7 = (SwitchPreferenceCompat) d("enable_landscape_notification");
			if (compat7 != null) {
				compat7.G0(NotificationOptions.isLandscapeNotificationsEnabled());
				compat7.u0(this);
			}
		}

		private CharSequence[] getThemeEntries() {
			return new CharSequence[]{Localization.get("Default"), Localization.get("Day"), Localization.get("Night")};
		}

		private void setDependentPrefsEnabled(boolean enabled) {
			for (String key : new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"}) {
				Preference preference = d(key);
				if (preference != null) {
					preference.l0(enabled);
				}
			}
		}

		private void setupThemePreference() {
			ListPreference preference = (ListPreference) d("theme");
			preference.y0(Localization.get("Theme"));
			preference.T0(getThemeEntries());
			preference.L0(Localization.get("Theme"));
			// "default" is used when nothing is stored yet.
			preference.k0("default");
		}

		@Override
		protected void doCreatePreferences(Bundle bundle) {
			o(R.xml.notification_settings);
			PreferenceGroup preferenceGroup = (PreferenceScreen) d("root");
			Preference showPref = d("show");
			showPref.y0(Localization.get("Ongoing notification"));
			if (Build.VERSION.SDK_INT >= 26) {
				showPref.w0(Localization.get("Temperature in Status Bar"));
			}
			Preference forecastPref = d("show_forecast");
			forecastPref.y0(Localization.get("Weather forecast"));
			if (App.getInstance().getLicenseManager().getLicense().isFree()) {
				forecastPref.w0(Localization.get("Available in Full Version"));
			}
			Preference lockScreenPref = d("show_on_lock_screen");
			lockScreenPref.y0(Localization.get("Show on Lock Screen"));
			// The lock screen option is removed below API 21.
			if (Build.VERSION.SDK_INT < 21) {
				preferenceGroup.O0(lockScreenPref);
			}
			Preference statusBarPref = d("show_temperature_in_status_bar");
			statusBarPref.y0(Localization.get("Temperature in Status Bar"));
			statusBarPref.w0(Localization.get("Show temperature for \"Home\" location"));
			// The status bar option is removed below API 16 and from API 26 on. From API 26 the
			// "show" summary names the status bar temperature instead.
			if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
				statusBarPref.r().O0(statusBarPref);
			}
			d("warnings").y0(Localization.get("Warnings"));
			Preference umbrellaPref = d("umbrella");
			umbrellaPref.y0(Localization.get("Umbrella reminder"));
			umbrellaPref.w0(Localization.get("Rain warning in the morning"));
			d("temperature_leap").y0(Localization.get("Sudden warming or cooling"));
			d("enable_landscape_notification").y0(Localization.get("New landscapes added"));
			d("view").y0(Localization.get("View"));
			setupThemePreference();
		}

		@Override
		public boolean g(Preference preference, Object obj) {
			// A ListPreference has not stored the new value when this is called, so it is set here
			// before saving, and the summary is refreshed. Changes to any other kind of preference
			// are accepted but not saved here.
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				listPreference.V0((String) obj);
				listPreference.w0(listPreference.P0());
				savePreferences();
			}
			return true;
		}

		@Override
		public boolean i(Preference preference) {
			// Turning "show" off greys out its dependent rows at once.
			if ("show".equalsIgnoreCase(preference.o())) {
				setDependentPrefsEnabled(((SwitchPreferenceCompat) preference).F0());
			}
			savePreferences();
			return true;
		}

		@Override
		public void onPause() {
			// Saves again on pause, so values that changed without a listener call are stored too.
			savePreferences();
			super.onPause();
		}

		@Override
		public void onStart() {
			// The system notification settings are checked on each start, because the user may
			// have changed them while away.
			super.onStart();
			getActivity().setTitle(Localization.get("Notifications"));
			bindPreferences();
			updateAlertState();
		}
	}

	@Override
	protected Fragment doCreateFragment(Bundle bundle) {
		return new NotificationPreferenceFragment();
	}

	@Override
	protected void doCreate(Bundle bundle) {
	}
}
