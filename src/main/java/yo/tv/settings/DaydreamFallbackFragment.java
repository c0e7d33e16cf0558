/*
 * A one-step guided screen: the guidance shows the localized instruction with the app's name
 * filled in. Its single OK action pops this step off the back stack.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.RsLocale;
import yo.app.R;

/** Tells how to set the app as daydream by hand, where the system's daydream screen can't be opened. */
public class DaydreamFallbackFragment extends SettingsBaseFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// The app's name is passed as the format's argument.
		String how = RsLocale.format("Open the TV settings, then Display, Daydream, and choose \"{0}\"", getString(R.string.app_name));
		return new GuidanceStylist.Guidance(RsLocale.localize("Daydream"), how, getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		actions.add(new GuidedAction.Builder(getActivity()).id(1).title(RsLocale.localize("OK")).build());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Any click closes the step; the only action is the one with id 1.
		navigateBack();
	}
}
