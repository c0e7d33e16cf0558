/*
 * Builds an on-screen debug panel of small buttons and a precipitation dialog, and switches the
 * location's moment and weather into a fixed demo state. attach subscribes to option changes and
 * keyboard input, then runs updateDebugPanel once. Each option change re-runs updateDebugPanel on
 * the host thread controller, which creates the panel on first need and turns demo weather on or
 * off. Buttons and the Q key send landscape special events or open dialogs, moving to the UI
 * thread for Android dialogs and settings. detach drops the subscriptions and disposes the reload
 * controller.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import app.weather.model.Precipitation;
import app.main.AppController;
import app.main.model.AppModel;
import yo.widget.forecast2.WidgetContext;

import app.core.AppLog;
import base.lib.debug.ReloadController;
import base.lib.input.KeyboardEvent;

import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.layout.FlowLayout;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.DebugConfig;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.time.TimeUtils;
import rs.lib.util.StringUtil;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.App;
import yo.host.config.SettingsStore;
import yo.host.settings.DebugSettings;
import yo.host.ui.SimpleListAdapter;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;

public class DebugPanel {
	/**
	 * The refresh is enqueued on the host's thread controller instead of running in the callback,
	 * so panel and model updates happen on that thread.
	 */
	private EventListener<Event> debugPanelListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			host.getThreadController().enqueue(() -> {
				updateDebugPanel();
				return null;
			});
		}
	};
	/**
	 * Android dialogs are built on the UI thread, so showDebugMenu is enqueued on App's uiThread
	 * rather than run in the callback.
	 */
	private EventListener<Event> debugDialogListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			App.getInstance().uiThread.enqueue(() -> {
				showDebugMenu();
				return null;
			});
		}
	};
	private EventListener<Event> airplaneListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			spawnAirplane();
		}
	};
	private EventListener<Event> resetWeatherListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			resetWeather();
		}
	};
	private EventListener<Event> eventQListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			sendEventQ();
		}
	};
	private EventListener<Event> eventWListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			sendEventW();
		}
	};
	private EventListener<Event> eventEListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			sendEventE();
		}
	};
	private LayoutContainer panel;
	private boolean debugEnabled = false;
	private AppController host;
	private ReloadController reloadTask;
	private kotlinx.serialization.json.JsonObject currentJson;
	private kotlinx.serialization.json.JsonObject forecastJson;

	/**
	 * Triggers the landscape's "spawnAirplane" event on the caller's thread, then posts a save of
	 * the settings store with argument 0 to the UI thread.
	 */
	private void spawnAirplane() {
		Landscape landscape = host.getRenderHolder().widgetContext.getYostage().getLandscape();
		landscape.specialEvent("spawnAirplane");
		App.getInstance().uiThread.post(new RsRunnable() {
			@Override
			public void run() {
				App.getInstance().getSettingsStore().save(0);
			}
		});
	}

	/**
	 * The settings store is reset and saved on the UI thread, and only when it reports
	 * modifications, so an unchanged store is not rewritten.
	 */
	private void resetWeather() {
		Landscape landscape = host.getRenderHolder().widgetContext.getYostage().getLandscape();
		App.getInstance().uiThread.enqueue(() -> {
			final SettingsStore weatherSettings = App.getInstance().getSettingsStore();
			if (weatherSettings.isModified()) {
				weatherSettings.reset();
				weatherSettings.save(0);
			}
			return null;
		});
	}
	
	
	/**
	 * Lays out seven small buttons in a flow layout whose gap and padding are multiplied by the UI
	 * manager's scale; a scale of 2 gives a gap of 10 and padding of 20. Each button is init-ed
	 * before its label, style and listener are set. The "menu" button posts creation of a
	 * DebugMenuDialog to the UI thread.
	 */
	private LayoutContainer createDebugPanel() {
		float s = host.getRenderHolder().getRenderer().getUiManager().getScale();
		FlowLayout layout = new FlowLayout();
		layout.setGap(5 * s);
		layout.setAlign(7);
		layout.setPadding(10 * s);
		LayoutContainer panel = new LayoutContainer(layout);
		panel.name = "Debug Panel";

		Button button = new Button();
		button.init();
		button.getLabel().setText("pr");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(debugDialogListener);
		panel.addChild(button);

		button = new Button();
		button.init();
		button.getLabel().setText("a");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(airplaneListener);
		panel.addChild(button);

		button = new Button();
		button.init();
		button.getLabel().setText("b");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(resetWeatherListener);
		panel.addChild(button);

		button = new Button();
		button.init();
		button.getLabel().setText("q");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(eventQListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("w");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(eventWListener);
		panel.addChild(button);

		button = new Button();
		button.init();
		button.getLabel().setText("e");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(eventEListener);
		panel.addChild(button);

		button = new Button();
		button.init();
		button.getLabel().setText("menu");
		button.setStyle(Button.STYLE_SMALL);
		button.onAction.add(e -> App.getInstance().uiThread.post(() -> new yo.activity.DebugMenuDialog(host).createDebugMenuDialog().show()));
		panel.addChild(button);

		return panel;
	}

	private void sendEventE() {
		sendLandscapeEvent("e");
	}


	private void sendEventQ() {
		sendLandscapeEvent("q");
	}

	/**
	 * Only the Q key is handled; it sends the same "q" landscape event as the q button.
	 */
	private EventListener<KeyboardEvent> keyListener = new EventListener<KeyboardEvent>() {
		@Override
		public void onEvent(KeyboardEvent event) {
			if (event.getKeyEvent().getKeyCode() == KeyEvent.KEYCODE_Q) sendEventQ();
		}
	};

	public DebugPanel(AppController host) {
		this.host = host;
	}

	/**
	 * Runs once from attach and again on each option change. applyDebugWeather is called every
	 * time but acts only when the virtual-reality flag changes. The panel is shown only when both
	 * the panel setting and the global DebugConfig switch are on.
	 */
	private void updateDebugPanel() {
		WidgetContext widgetContext = host.getRenderHolder().widgetContext;
		applyDebugWeather(DebugSettings.isVirtualReality());
		boolean panelEnabled =
				DebugSettings.isPanel() &&
						DebugConfig.enabled;

		if (panelEnabled) {
			// The panel and its ReloadController are created together, and only the first time, so
			// later toggles just change visibility.
			if (this.panel == null) {
				this.panel = createDebugPanel();
				reloadTask = new ReloadController(host.getRenderHolder().glView);
				widgetContext.getUiContainer().addChild(this.panel);
			}
			this.panel.setVisible(true);
			return;
		}

		// If the panel was never created there is nothing to hide. Otherwise it is hidden and the
		// widget context is invalidated so it redraws without the panel.
		UiControl panel = this.panel;
		if (panel == null) return;
		panel.setVisible(false);
		widgetContext.invalidate();

	}

	/**
	 * The landscape is looked up inside the posted runnable, so the event goes to whatever
	 * landscape the stage holds when the host thread runs it.
	 */
	private void sendLandscapeEvent(final String eventName) {
		host.getThreadController().post(new RsRunnable() {
			@Override
			public void run() {
				Landscape landscape = host.getRenderHolder().widgetContext.getYostage().getLandscape();
				landscape.specialEvent(eventName);
			}
		});
	}

	/**
	 * Applies or removes demo time and weather only when enabled differs from the stored flag, so
	 * repeated calls with the same value do nothing. The flag is stored before any work, so a
	 * failed file read is tried again only after the flag turns off and back on.
	 */
	private void applyDebugWeather(boolean enabled) {
		if (this.debugEnabled == enabled) return;
		this.debugEnabled = enabled;
		AppModel session = host.getModel();
		Location location = session.getLocation();
		MomentModel m = session.getMomentModel();
		float timeZoneOffset = m.moment.getTimeZone();

		// Disabling sets the debug clock to 0, returns the moment to live time, and clears the
		// season override and both weather debug JSONs. It then invalidates and reapplies the
		// whole moment model.
		if (!enabled) {
			// restore
			TimeUtils.setDebugGmt(0);
			m.moment.goLive();
			m.moment.updateTime();
			m.day.setDebugSeasonId(null);
			location.weather.current.setDebugJson(null);
			location.weather.forecast.setDebugJson(null);
			m.invalidateAll();
			m.apply();
			return;
		}

		// The fixed local timestamp is shifted back by the zone offset in whole hours to get a GMT
		// value. The int cast drops fractions, so an offset of 3 subtracts 10,800,000 ms, and an
		// offset of 5.5 subtracts the same as 5.
		long debugGmt = TimeUtils.toTimestamp(2014, 4, 15, 7, 20, 0) -  (int)timeZoneOffset * 60 * 60 * 1000;
		TimeUtils.setDebugGmt(debugGmt);
		AppLog.log("TimeUtil.debugGmt=" + debugGmt + ", timeZone=" + timeZoneOffset);
		m.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
		m.moment.updateTime();
		m.moment.apply();
		// Read after the debug clock is set and the moment time is updated; it is used to re-date
		// the current weather JSON.
		long today = TimeUtils.getNowGmtMs();
		// Each JSON file is read and adjusted once, then cached in its field, so later enables
		// reuse it. If a read fails, the stack trace is printed and the method returns before that
		// part's debug JSON is set or the model is reapplied.
		if (this.currentJson == null) {
			try {
				this.currentJson = FileUtil.readJson("weather/currentForPromo.js");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (this.currentJson == null) return;
			this.currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(this.currentJson, today);
		}
		location.weather.current.setDebugJson(this.currentJson);

		if (this.forecastJson == null) {
			try {
				this.forecastJson = FileUtil.readJson("weather/forecastForPromo.js");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (this.forecastJson == null) return;
			// The forecast is re-dated by the zone offset, whereas the current weather is re-dated
			// by the timestamp.
			this.forecastJson = DebugWeatherUtil.adjustForecastDomStartTime(this.forecastJson, timeZoneOffset);
		}

		location.weather.forecast.setDebugJson(this.forecastJson);

		m.invalidateAll();
		m.apply();
	}

	private void sendEventW() {
		sendLandscapeEvent("w");
	}

	/**
	 * Keyboard input is wired only when the host activity is a MainActivity; the option
	 * subscription and the first updateDebugPanel run in every case.
	 */
	public void attach() {
		if (host.getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) host.getActivity();
			if (activity == null) return;
			activity.keyEvent.add(this.keyListener);
		}
		Options.getRead().onChange.add(debugPanelListener);
		updateDebugPanel();
	}

	/**
	 * The key listener is removed only if it is registered, so detach also works when attach
	 * skipped it.
	 */
	public void detach() {
		Activity uiActivity = host.getActivity();
		if (uiActivity instanceof MainActivity) {
			MainActivity activity = (MainActivity) uiActivity;
			if (activity.keyEvent.has(this.keyListener)) {
				activity.keyEvent.remove(this.keyListener);
			}
		}
		Options.getRead().onChange.remove(debugPanelListener);
		if (this.reloadTask != null) {
			this.reloadTask.dispose();
			this.reloadTask = null;
		}
	}

	public LayoutContainer getPanel() {
		return this.panel;
	}

	/**
	 * Shows four precipitation choices in a list dialog. Clicking one edits the moment weather
	 * controller's debug precipitation in place, then posts ApplyDebugWeatherTask to the host
	 * thread controller to apply it.
	 */
	public void showDebugMenu() {
		Context cx = host.getContext();
		LayoutInflater inflater = (LayoutInflater)cx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_list_layout, null);
		final ListView list = (ListView)view.findViewById(R.id.list);
		SimpleListAdapter.Item[] values = new SimpleListAdapter.Item[4];
		values[0] = new SimpleListAdapter.Item("default", "default");
		values[1] = new SimpleListAdapter.Item("light", "light");
		values[2] = new SimpleListAdapter.Item("regular", "regular");
		values[3] = new SimpleListAdapter.Item("heavy", "heavy");
		list.setAdapter(new SimpleListAdapter(cx, R.layout.dummy_list_item, R.id.dummy_list_item, values));
		list.setOnItemClickListener((parent, view1, position, id) -> {
			String precipitationKey = ((SimpleListAdapter.Item)list.getAdapter().getItem(position)).value;
			MomentWeatherController wc = host.getModel().getMomentModel().weatherController;
			Precipitation precipitation = wc.getDebugWeather().sky.precipitation;
			// Choosing "default" marks precipitation as "notProvided" and leaves mode and
			// intensity as they are. Any other choice clears the error, uses "snow" when no mode
			// is set, and stores the key as the intensity; for example, "heavy" with a null mode
			// gives snow at "heavy".
			boolean defaultOption = StringUtil.equals(precipitationKey, "default");
			precipitation.error = defaultOption ? "notProvided" : null;
			if (!defaultOption) {
				if (precipitation.mode == null) precipitation.mode = "snow";
				precipitation.intensity = precipitationKey;
			}
			host.getThreadController().post(new ApplyDebugWeatherTask(this, wc));
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
