/*
 * Defaults for every TV settings step: Back is never consumed here, and closing pops the fragment
 * manager's back stack.
 */
package yo.tv.settings;

import androidx.leanback.app.GuidedStepFragment;

/** A TV settings step that may take Back for itself and can close itself. */
public abstract class SettingsBaseFragment extends GuidedStepFragment {
	/** Whether this step took the Back press; the activity hands Back to the top step first. */
	public boolean onBackPressed() {
		return false;
	}

	/** Closes this step, back to the one that opened it. */
	public void navigateBack() {
		getFragmentManager().popBackStack();
	}
}
