/*
 * Lists one checkable action per PERCENTS entry in a single check set, using the array index as
 * the action id. A click maps the id back to a percent, stores it as a 0..1 volume and closes the
 * step.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.RsLocale;
import yo.app.R;
import yo.host.settings.SoundOptions;

/** Picks the sound volume, in steps of a quarter; the choice is kept in the options. */
public class SoundSettingsFragment extends SettingsBaseFragment {
	static final int[] PERCENTS = {0, 25, 50, 75, 100};

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.localize("Sound"), null, getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The stored volume as a rounded percent, e.g. 0.5 becomes 50; a volume that rounds to
		// none of the five entries leaves nothing checked.
		int selected = Math.round(SoundOptions.getVolume() * 100.0F);
		for (int i = 0; i < PERCENTS.length; i++) {
			// Zero shows as the localized Off rather than 0%.
			String title = PERCENTS[i] == 0 ? RsLocale.localize("Off") : PERCENTS[i] + "%";
			GuidedAction action = new GuidedAction.Builder(getActivity()).id(i)
					.title(title)
					.checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
					.build();
			action.setChecked(PERCENTS[i] == selected);
			actions.add(action);
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		SoundOptions.setVolume(PERCENTS[(int) action.getId()] / 100.0F);
		navigateBack();
	}
}
