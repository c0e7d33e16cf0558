/*
 * Makes SettingsFragment the root guided step, on first creation only. Back runs in three stages:
 * the current step may consume it, else one back stack entry is popped, else the activity closes.
 */
package yo.tv.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

/** The TV settings: their first step is SettingsFragment; Back goes to the top step first. */
public class TvSettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment step = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
		// Only SettingsBaseFragment steps are asked; any other step goes straight to popping.
		if (step instanceof SettingsBaseFragment && ((SettingsBaseFragment) step).onBackPressed()) {
			return;
		}
		// the steps are platform fragments, which newer systems' Back no longer pops
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
			return;
		}
		super.onBackPressed();
	}
}
