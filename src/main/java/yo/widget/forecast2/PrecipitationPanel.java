/*
 * Shows one row with a title such as "Rain chance" followed by a percentage, as two labels placed
 * side by side and centred vertically in one container that getView exposes. The constructor
 * subscribes to the moment model's change signal, so each change of current weather re-runs
 * update. update decides whether the row is visible and, if it is, fills in both labels; refresh
 * runs the same path on demand. dispose removes the subscription, which stops further updates.
 */
package yo.widget.forecast2;

import app.main.AppController;
import app.weather.model.Precipitation;

import app.core.AppLog;

import rs.lib.gl.ui.ContainerControl;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.TextButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.layout.Layout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.stage.ui.UiManager;
import rs.lib.util.StringUtil;

public class PrecipitationPanel {
	private WidgetContext context;
	private TextButton titleButton;
	private TextButton valueButton;
	private ContainerControl chanceView;
	/**
	 * Kept in a field so that dispose can remove the same listener instance that was added.
	 */
	private final EventListener<Event> onWeatherChange = ( event ) -> {
		update();
	};

	public PrecipitationPanel(WidgetContext context) {
		this.context = context;
		UiManager uiManager = context.getStage().getUiManager();
		Layout properties = new Layout();
		properties.centerVertically = true;
		LayoutContainer panel = new LayoutContainer(properties);
		TextButton titleButton = new TextButton();
		titleButton.name = "yo-transparent-button";
		this.titleButton = titleButton;
		this.titleButton.supportsRtl = true;
		this.titleButton.setInteractive(false);
		this.titleButton.init();
		// The title's right padding and the value's left padding are zeroed so that the two labels
		// read as one phrase.
		this.titleButton.setPaddingRight(.0f);
		this.titleButton.getLabel().setColor(uiManager.getTheme().getTextColor());
		panel.addChild(this.titleButton);

		TextButton valueButton = new TextButton();
		valueButton.supportsRtl = true;
		valueButton.name = "yo-transparent-button";

		this.valueButton = valueButton;
		this.valueButton.init();
		this.valueButton.setMinWidth(.0f);
		this.valueButton.setPaddingLeft(.0f);
		this.valueButton.getLabel().setColor(uiManager.getTheme().getTextColor());
		panel.addChild(this.valueButton);


		this.chanceView = new ContainerControl(panel);
		this.chanceView.name = "precipitationChance";
		this.chanceView.supportsRtl = true;
		this.chanceView.setInteractive(false);

		// Starting hidden means the first update that finds the row visible sees a change and
		// invalidates the context.
		this.chanceView.setVisible(false);
		this.context.getController().getModel().getMomentModel().onChange.add(this.onWeatherChange);


		this.chanceView.setVisible(false);
		update();

	}

	private void update() {
		AppController controller = this.context.getController();
		Precipitation precipitation = controller.getModel().getMomentModel().weather.sky.precipitation;
		// NaN marks a precipitation with no mode, so the single isNaN check below covers both a
		// missing mode and a missing probability.
		float probability = precipitation.hasMode() ? precipitation.probability : Float.NaN;
		boolean visible = !Float.isNaN(probability) && !AppLog.isTestMode && !controller.getSessionWatcher().isActive()
				&& this.context.getMode() == 0;
		// The context is invalidated only when visibility flips, so repeated updates with the same
		// visibility don't force a relayout.
		if (this.chanceView.isVisible() != visible) {
			this.chanceView.setVisible(visible);
			this.context.invalidate();
		}

		// While hidden, the labels keep whatever text they were last given.
		if (!visible) {
			return;
		}

		String title;
		// Any mode other than "rain" or "snow" falls back to the generic title.
		if (StringUtil.equal(precipitation.mode, "rain")) {
			title = RsLocale.translate("Rain chance");
		} else if (StringUtil.equal(precipitation.mode, "snow")) {
			title = RsLocale.translate("Snow chance");
		} else {
			title = RsLocale.translate("Precipitation chance");
		}

		this.titleButton.setText(title);
		// The probability is a fraction: 0.374 becomes 37.4, rounds to 37 and shows "37%"; 0.375
		// gives 37.5, which rounds to "38%".
		String value = Math.round(probability * 100f) + "%";
		this.valueButton.setText(value);
	}

	public void dispose() {
		this.context.getController().getModel().getMomentModel().onChange.remove(this.onWeatherChange);
	}

	public UiControl getView() {
		return this.chanceView;
	}

	public void refresh() {
		update();
	}
}
