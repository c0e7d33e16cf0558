/*
 * Builds one checkable action per SYSTEM_IDS entry in one check set, with the array index as the
 * action id, checking the formatter's current system. A click selects that system in
 * MeasureFormatter, invalidates the write options and closes the step.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.main.UnitsLabels;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.units.MeasureFormatter;
import yo.app.R;
import yo.lib.model.repository.Options;

/** Picks the unit system; the choice is kept in the options. */
public class UnitsSettingsFragment extends SettingsBaseFragment {
	static final String[] SYSTEM_IDS = {"metric", "us", "uk"};

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.localize("Units"), null, getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String selectedId = MeasureFormatter.geti().getSelectedUnitSystem().id;
		for (int i = 0; i < SYSTEM_IDS.length; i++) {
			GuidedAction action = new GuidedAction.Builder(getActivity()).id(i)
					.title(UnitsLabels.getLabel(SYSTEM_IDS[i]))
					.checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
					.build();
			// If the selected id matches none of the three, no action is checked.
			action.setChecked(SYSTEM_IDS[i].equals(selectedId));
			actions.add(action);
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		MeasureFormatter.geti().selectUnitSystem(SYSTEM_IDS[(int) action.getId()]);
		// Invalidates the write options after the change, as GallerySettings does after its own
		// write.
		Options.getWrite().invalidate();
		navigateBack();
	}
}
