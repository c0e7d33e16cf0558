/*
 * Debug slider that overrides the visibility distance in the app's debug weather. Moving it writes
 * the value into that weather's visibility and notifies the weather's listeners; the slider's
 * maximum of 10000 means unlimited. Range, initial value, label and listeners are set only once
 * the slider is added to a stage. Whether it is shown follows the debug visibility setting, which
 * is re-read on every options change.
 */
package yo.widget.forecast2;

import app.weather.cache.MomentWeatherData;

import rs.lib.gl.ui.Slider;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;

import yo.host.App;
import yo.host.settings.DebugSettings;
import yo.lib.model.repository.Options;

public class VisibilityPanel extends Slider {
	private EventListener<Event> onOptionsChange = (event) -> {
		// Visibility is changed through the control's own thread queue rather than directly inside
		// the options callback.
		getThreadController().queue(() -> {
			setVisible(DebugSettings.isVisibility());
			return null;
		});
	};
	private EventListener<Event> onWeatherUpdate = (event) -> {
		float value = getValue();
		MomentWeatherData weather = App.getInstance().debugWeather;
		if (weather != null && weather.visibility != null) {
			// reset clears the previous state, so after it exactly one of unlimited or distance is
			// set before validate runs.
			weather.visibility.reset();
			// The slider maximum stands for unlimited visibility
			if (value == 10000) {
				weather.visibility.setUnlimited(true);
			} else {
				weather.visibility.setDistance(value);
			}

			weather.visibility.validate();
			weather.markChanged();
			weather.notifyListeners();
		}
	};
	private final WidgetContext context;

	public VisibilityPanel(WidgetContext context) {
		this.context = context;
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		// Ten density units tall.
		setHeight(10 * getStage().getUiManager().getDensity());
		setMin(50f);
		setMax(10000f);
		// The starting value comes from the live moment model, not from the debug weather.
		setValue(this.context.getController().getModel().getMomentModel().weather.visibility.getDistance());
		onValueChange.add(this.onWeatherUpdate);
		setFormatter(new Slider.ValueFormatter() {
			@Override
			public String format(float value) {
				// Shows whole numbers only; for example, 1234.6 is shown as "1235".
				return "" + Math.round(value);
			}
		});
		setLabel(RsLocale.translate("Visibility") + " ");
		Options.getRead().onChange.add(this.onOptionsChange);
		setVisible(DebugSettings.isVisibility());
	}

	@Override
	public void doStageRemoved() {
		Options.getRead().onChange.remove(this.onOptionsChange);
		super.doStageRemoved();
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Showing the slider resets the debug visibility and notifies listeners; hiding it leaves
		// the debug weather unchanged. doStageAdded calls this too, so adding the slider while the
		// setting is on also triggers the reset.
		if (!b) {
			return;
		}

		MomentWeatherData weather = App.getInstance().debugWeather;
		if (weather != null && weather.visibility != null) {
			weather.visibility.reset();
			weather.markChanged();
			weather.notifyListeners();
		}
	}
}
