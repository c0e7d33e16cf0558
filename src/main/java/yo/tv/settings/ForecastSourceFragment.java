/*
 * Shows a Leanback single-choice list of forecast providers, built from the resolved forecast
 * provider and whether the base location is in the USA. A click records the selection. onStop
 * writes it back as the global forecast provider through WeatherSettingsController and saves, but
 * only when the selection changed. Back presses are never intercepted.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.weather.cache.WeatherManager;
import rs.lib.mp.locale.RsLocale;
import yo.app.R;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.model.ProviderChoice;

public class ForecastSourceFragment extends SettingsBaseFragment {
	private String originalForecastId;
	private String selectedForecastId;
	private WeatherSettingsController weatherSettings;
	private List<ProviderChoice> forecastChoices;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.localize("Weather forecast"), null, getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The row id is the index into forecastChoices. The default row's "" is stored as null.
		int index = (int)action.getId();
		ProviderChoice choice = forecastChoices.get(index);
		this.selectedForecastId = "".equals(choice.providerId) ? null : choice.providerId;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		weatherSettings = new WeatherSettingsController();
		// The location must be loaded before super.onCreate, because onCreateActions reads the
		// base location.
		weatherSettings.reloadLocation();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Reference comparison: the two fields are the same object unless onGuidedActionClicked replaced the
		// selection. Picking the default row gives null, which differs from the initial "".
		if (originalForecastId != selectedForecastId) {
			weatherSettings.onGlobalProviderSelected(this.selectedForecastId, "forecast");
			weatherSettings.save();
		}
		super.onStop();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		List<ProviderChoice> providers = yo.host.ui.weather.ProviderSelector.buildProviders(WeatherManager.getInstance().resolveProviderId("forecast"), weatherSettings.getBaseLocationInfo().isUsa());
		String selectedId = WeatherManager.getInstance().getSelectedProviderId("forecast");
		// A null selection becomes "" so that it matches the default row's providerId.
		if (selectedId == null) {
			selectedId = "";
		}

        for ( int i = 0; i < providers.size(); i++) {
			ProviderChoice provider = providers.get(i);
			// The subtitle is the row description, or empty when it has none.
			CharSequence description = provider.subtitle;
			if (description == null) {
				description = "";
			}

			GuidedAction action = new GuidedAction.Builder(getActivity()).id(i)
					.title(provider.title)
					.checkSetId(1)
					.description(description.toString())
					.build();

			if (provider.providerId.equals(selectedId)) {
				this.originalForecastId = selectedId;
				this.selectedForecastId = selectedId;

				action.setChecked(true);
			}

	        actions.add(action);
        }

        this.forecastChoices = providers;

		super.onCreateActions(actions, savedInstanceState);
    }

    /**
     * Never consumes the press; saving happens in onStop instead.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

}
