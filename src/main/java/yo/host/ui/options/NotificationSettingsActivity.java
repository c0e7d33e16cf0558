/*
 * Hosts a preference fragment that shows and saves notification options. doCreatePreferences
 * inflates the preference XML, sets localized titles and removes rows the Android version does not
 * support. onStart loads the stored values into the switches and the theme list, then
 * updateAlertState shows warning rows and disables switches when notifications or their channels
 * are off. Every click, theme change and pause writes all present switches and the theme back to
 * NotificationOptions, then applies the options write. The "show" switch also enables or disables
 * the lock screen, forecast and status bar rows.
 */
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

import app.core.platform.device.IntentLauncher;

import app.core.ui.BaseActivity;

import rs.lib.mp.locale.RsLocale;

import yo.app.R;
import yo.host.App;
import yo.host.settings.NotificationOptions;
import yo.lib.model.repository.Options;

public class NotificationSettingsActivity extends BaseActivity {
	public NotificationSettingsActivity() {
		super(App.getInstance().mainThread, android.R.id.content);
	}

	public static class NotificationPreferenceFragment extends BasePreferenceFragment {
		// notification channel id -> key of the preference it controls
		private final Map<String, String> alertKeys;

		/**
		 * Each value must be a preference key in the XML and must also have an "alert_" + key
		 * AlertPreference, because both are looked up without null checks. For example, channel
		 * "warnings" maps to "umbrella", whose warning row is "alert_umbrella".
		 */
		public NotificationPreferenceFragment() {
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put("landscapes", "enable_landscape_notification");
			hashMap.put("temperature_notification", "temperature_leap");
			hashMap.put("warnings", "umbrella");
			hashMap.put("prima", "show");
			this.alertKeys = hashMap;
		}

		private void savePreferences() {
			// "show" is read without a null check, so the XML must keep that switch. The other
			// switches are skipped when absent, such as the lock screen row removed below API 21.
			NotificationOptions.setNotificationsEnabled(((SwitchPreferenceCompat) findPreference("show")).isChecked());
			TwoStatePreference preference = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
			if (preference != null) {
				NotificationOptions.setEnableOnLockScreen(preference.isChecked());
			}
			TwoStatePreference preference2 = (SwitchPreferenceCompat) findPreference("umbrella");
			if (preference2 != null) {
				NotificationOptions.setRainEnabled(preference2.isChecked());
			}
			TwoStatePreference preference3 = (SwitchPreferenceCompat) findPreference("temperature_leap");
			if (preference3 != null) {
				NotificationOptions.setTemperatureLeapEnabled(preference3.isChecked());
			}
			TwoStatePreference preference4 = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
			if (preference4 != null) {
				NotificationOptions.setTemperatureEnabled(preference4.isChecked());
			}
			TwoStatePreference preference5 = (SwitchPreferenceCompat) findPreference("show_forecast");
			if (preference5 != null) {
				NotificationOptions.setForecastEnabled(preference5.isChecked());
			}
			TwoStatePreference preference6 = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
			if (preference6 != null) {
				NotificationOptions.setLandscapeNotificationsEnabled(preference6.isChecked());
			}
			ListPreference listPreference = (ListPreference) findPreference("theme");
			// If the theme list has no chosen value, the stored theme stays unchanged.
			if (!(listPreference == null || listPreference.getValue() == null)) {
				NotificationOptions.setTheme(listPreference.getValue());
			}
			// Runs after every setter, so each save ends with one apply.
			Options.getWrite().apply();
		}

		private void updateAlertState() {
			// When this is false, the global warning row shows with an action that opens the
			// system notification settings. Every mapped switch and the dependent rows are then
			// disabled, and the channel checks are skipped.
			boolean notificationsEnabled = IntentLauncher.areNotificationsEnabled(getActivity());
			AlertPreference preference = (AlertPreference) findPreference("notifications_disabled");
			preference.setVisible(!notificationsEnabled);
			if (!notificationsEnabled) {
				preference.onAction = () -> {
					IntentLauncher.openNotificationSettings(getActivity());
					return null;
				};
			}
			for (String prefKey : this.alertKeys.values()) {
				findPreference(prefKey).setEnabled(notificationsEnabled);
			}
			setDependentPrefsEnabled(notificationsEnabled);
			if (notificationsEnabled) {
				// Example: if channel "prima" is off, the "alert_show" row appears with a link to
				// that channel's settings, and the "show" switch is disabled. Because the key is
				// "show", the lock screen, forecast and status bar rows are disabled as well,
				// overriding the enable call above.
				for (String channelId : this.alertKeys.keySet()) {
					boolean channelEnabled = IntentLauncher.isNotificationChannelEnabled(getActivity(), channelId);
					String prefKey = this.alertKeys.get(channelId);
					AlertPreference preference2 = (AlertPreference) findPreference("alert_" + prefKey);
					preference2.setVisible(!channelEnabled);
					if (!channelEnabled) {
						preference2.onAction = () -> {
							IntentLauncher.openNotificationChannelSettings(getActivity(), channelId);
							return null;
						};
					}
					findPreference(prefKey).setEnabled(channelEnabled);
					if (prefKey.equals("show")) {
						setDependentPrefsEnabled(channelEnabled);
					}
				}
			}
		}

		private void bindPreferences() {
			AlertPreference preference = (AlertPreference) findPreference("notifications_disabled");
			// Every warning row starts hidden here. updateAlertState runs right after this in
			// onStart and shows the rows that apply.
			preference.setVisible(false);
			preference.setMessage(RsLocale.get("Notifications disabled"));
			for (String prefKey : this.alertKeys.values()) {
				AlertPreference preference2 = (AlertPreference) findPreference("alert_" + prefKey);
				preference2.setVisible(false);
				preference2.setMessage(RsLocale.get("Notification disabled"));
			}
			SwitchPreferenceCompat compat = (SwitchPreferenceCompat) findPreference("show");
			compat.setChecked(NotificationOptions.isNotificationsEnabled());
			// For switches, the click listener runs after the switch has toggled, so
			// savePreferences reads the new state.
			compat.setOnPreferenceClickListener(this);
			SwitchPreferenceCompat compat2 = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
			if (compat2 != null) {
				compat2.setChecked(NotificationOptions.isEnableOnLockScreen());
				compat2.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat compat3 = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
			if (compat3 != null) {
				compat3.setChecked(NotificationOptions.isTemperatureEnabled());
				compat3.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat compat4 = (SwitchPreferenceCompat) findPreference("show_forecast");
			if (compat4 != null) {
				compat4.setChecked(NotificationOptions.isForecastEnabled());
				compat4.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat compat5 = (SwitchPreferenceCompat) findPreference("umbrella");
			if (compat5 != null) {
				compat5.setChecked(NotificationOptions.isRainEnabled());
				compat5.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat compat6 = (SwitchPreferenceCompat) findPreference("temperature_leap");
			if (compat6 != null) {
				compat6.setChecked(NotificationOptions.isTemperatureLeapEnabled());
				compat6.setOnPreferenceClickListener(this);
			}
			ListPreference listPreference = (ListPreference) findPreference("theme");
			if (listPreference != null) {
				// getEntry is read after setValue, so the summary names the stored theme.
				listPreference.setValue(NotificationOptions.getNotificationTheme());
				listPreference.setOnPreferenceChangeListener(this);
				listPreference.setSummary(listPreference.getEntry());
			}
			SwitchPreferenceCompat compat7 = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
			if (compat7 != null) {
				compat7.setChecked(NotificationOptions.isLandscapeNotificationsEnabled());
				compat7.setOnPreferenceClickListener(this);
			}
		}

		private CharSequence[] getThemeEntries() {
			// ListPreference pairs entries with entry values by index, so this order must match
			// the order of the values.
			return new CharSequence[]{RsLocale.get("Default"), RsLocale.get("Day"), RsLocale.get("Night")};
		}

		private void setDependentPrefsEnabled(boolean enabled) {
			// Absent rows are skipped, because the lock screen and status bar rows may have been
			// removed.
			for (String key : new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"}) {
				Preference preference = findPreference(key);
				if (preference != null) {
					preference.setEnabled(enabled);
				}
			}
		}

		private void setupThemePreference() {
			ListPreference preference = (ListPreference) findPreference("theme");
			preference.setTitle(RsLocale.get("Theme"));
			preference.setEntries(getThemeEntries());
			preference.setDialogTitle(RsLocale.get("Theme"));
			preference.setDefaultValue("default");
		}

		@Override
		protected void doCreatePreferences(Bundle bundle) {
			addPreferencesFromResource(R.xml.notification_settings);
			PreferenceGroup preferenceGroup = (PreferenceScreen) findPreference("root");
			Preference showPref = findPreference("show");
			showPref.setTitle(RsLocale.get("Ongoing notification"));
			// On API 26 and above the status bar row is removed below, so the "show" summary
			// mentions the status bar temperature instead.
			if (Build.VERSION.SDK_INT >= 26) {
				showPref.setSummary(RsLocale.get("Temperature in Status Bar"));
			}
			Preference forecastPref = findPreference("show_forecast");
			forecastPref.setTitle(RsLocale.get("Weather forecast"));
			// Free licenses get only a note in the summary. The switch itself stays enabled.
			if (App.getInstance().getModel().getLicenseManager().getLicense().isFree()) {
				forecastPref.setSummary(RsLocale.get("Available in Full Version"));
			}
			Preference lockScreenPref = findPreference("show_on_lock_screen");
			lockScreenPref.setTitle(RsLocale.get("Show on Lock Screen"));
			if (Build.VERSION.SDK_INT < 21) {
				// After removal, later lookups of "show_on_lock_screen" return null, which the
				// null checks in bind and save allow for.
				preferenceGroup.removePreference(lockScreenPref);
			}
			Preference statusBarPref = findPreference("show_temperature_in_status_bar");
			statusBarPref.setTitle(RsLocale.get("Temperature in Status Bar"));
			statusBarPref.setSummary(RsLocale.get("Show temperature for \"Home\" location"));
			if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
				// The row is removed through its own parent group, so this works wherever it sits
				// in the XML.
				statusBarPref.getParent().removePreference(statusBarPref);
			}
			findPreference("warnings").setTitle(RsLocale.get("Warnings"));
			Preference umbrellaPref = findPreference("umbrella");
			umbrellaPref.setTitle(RsLocale.get("Umbrella reminder"));
			umbrellaPref.setSummary(RsLocale.get("Rain warning in the morning"));
			findPreference("temperature_leap").setTitle(RsLocale.get("Sudden warming or cooling"));
			findPreference("enable_landscape_notification").setTitle(RsLocale.get("New landscapes added"));
			findPreference("view").setTitle(RsLocale.get("View"));
			setupThemePreference();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object obj) {
			// This listener runs before the list stores the new value. The value is set by hand
			// first so that the summary and the save both see it. Returning true lets the change
			// stand.
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				listPreference.setValue((String) obj);
				listPreference.setSummary(listPreference.getEntry());
				savePreferences();
			}
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Dependent rows follow the "show" switch's new checked state before the save.
			if ("show".equalsIgnoreCase(preference.getKey())) {
				setDependentPrefsEnabled(((SwitchPreferenceCompat) preference).isChecked());
			}
			savePreferences();
			return true;
		}

		@Override
		public void onPause() {
			// Pausing writes the current state once more, in addition to the saves done on each
			// click.
			savePreferences();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Values are rebound in onStart rather than at creation. That way, returning from the
			// system notification screens reloads the switches and rechecks the channel states.
			getActivity().setTitle(RsLocale.get("Notifications"));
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
