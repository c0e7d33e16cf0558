/*
 * Template base: onCreatePreferences hands off to doCreatePreferences, and the two listener
 * defaults accept every change and leave clicks unhandled until a subclass overrides them.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference screen that listens to its own preferences: subclasses build it in
 * doCreatePreferences and answer changes and clicks.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		doCreatePreferences(savedInstanceState);
	}

	protected abstract void doCreatePreferences(Bundle savedInstanceState);

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets each new value be stored.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the click to the preference's own handling.
		return false;
	}
}
