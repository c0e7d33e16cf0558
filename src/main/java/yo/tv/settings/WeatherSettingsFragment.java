/*
 * Weather submenu with two rows: current weather (id 1) and weather forecast (id 2). Each row's
 * description shows the selected provider's title, or "Default" when none is selected. The labels
 * are refreshed in onStart and on every WeatherManager change event while the screen is started.
 * Clicking a row pushes that source's selection screen.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.weather.cache.WeatherManager;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.util.StringUtil;
import yo.app.R;

public class WeatherSettingsFragment extends GuidedStepFragment {
	/**
	 * A null id gives the localized "Default"; any other id gives WeatherManager's title for it.
	 * SettingsFragment uses it too.
	 */
	static public String getProviderLabel(String providerId) {
		return StringUtil.equals(providerId, null) ? RsLocale.localize("Default") : WeatherManager.getProviderTitle(providerId);
	}

	private void openCurrentSourceSelection() {
		GuidedStepFragment.add(this.getFragmentManager(), new CurrentWeatherSourceFragment());
	}

	private void openForecastSourceSelection() {
		GuidedStepFragment.add(this.getFragmentManager(), new ForecastSourceFragment());
	}

	/**
	 * Kept in a field so that onStop removes the same instance it added.
	 */
	private EventListener sourceChangeListener = (event) -> {
		this.refreshLabels();
	};

	/**
	 * Matches rows by id and skips unknown ids, so the result does not depend on row order.
	 */
	private void refreshLabels() {
		List<GuidedAction> list = this.getActions();
		for (int i = 0; i < list.size(); i++) {
			GuidedAction action = list.get(i);
			String selectedProviderId;
			if (action.getId() == 1) {
				selectedProviderId = WeatherManager.getInstance().getSelectedProviderId("current");
			}
			else if (action.getId() == 2) {
				selectedProviderId = WeatherManager.getInstance().getSelectedProviderId("forecast");
			}
			else {
				continue;
			}
			String label = getProviderLabel(selectedProviderId);
			action.setDescription(label);
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.localize("Weather"), null, getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		// Ids 1 and 2 open their screens without calling super; any other id goes to the base
		// handler.
		switch(index) {
			case 1:
				openCurrentSourceSelection();
				break;
			case 2:
				openForecastSourceSelection();
				break;
			default:
				super.onGuidedActionClicked(action);
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		this.refreshLabels();
		// Subscribes after the first refresh; the listener is removed in onStop.
		WeatherManager.getInstance().changeEvent.add(this.sourceChangeListener);
	}

	@Override
	public void onStop() {
		WeatherManager.getInstance().changeEvent.remove(this.sourceChangeListener);
		super.onStop();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String description;
		String name;
		GuidedAction.Builder builder;

		// Descriptions start empty and are filled by refreshLabels in onStart.
		description = "";
		name = RsLocale.localize("Current weather");
		builder = new GuidedAction.Builder(this.getActivity());
		builder.id(1);
		builder.title(name);
		builder.description(description);
		actions.add(builder.build());

		name = RsLocale.localize("Weather forecast");
		builder = new GuidedAction.Builder(this.getActivity());
		builder.id(2);
		builder.title(name);
		builder.description(description);
		actions.add(builder.build());

		super.onCreateActions(actions, savedInstanceState);
	}
}
