/*
 * Adapter over a fixed list of ProviderChoice rows; the selection and the weather shown belong to
 * the adapter, not to the choices. getView binds each row from its choice plus the ItemValue
 * stored in values under that choice's providerId. A radio tap moves the selection, redraws every
 * row and then dispatches onSelectionChange. The layout, weather and selection setters take effect
 * at the next bind.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

import yo.app.R;
import yo.host.ui.weather.model.ProviderChoice;

/**
 * List adapter of provider choices: each row shows the title, the subtitle, a radio button for the
 * selected row and, when weather is visible, the row's temperature and icon from the value map
 * (keyed by provider id), or progress until its value arrives.
 */
public class WeatherItemData extends BaseAdapter {
	/**
	 * A row's weather: the temperature text and an icon resource id.
	 */
	public static class ItemValue {
		public String text;
		public int icon;
	}

	/** The weather a row shows. */
	public static class Content {
		public String temperature;
	}

	public final Signal<Event> onSelectionChange = new Signal<>();
	private final Activity activity;
	private final List<ProviderChoice> choices;
	/**
	 * Held, not copied, so values later put into this map show once the list is redrawn.
	 */
	private final Map<String, ItemValue> values;
	private int selectedIndex;
	/**
	 * Must be set before the first getView, which inflates with it; until then it is 0.
	 */
	private int itemLayoutId;
	private boolean weatherVisible;
	private boolean selectionEnabled;

	public WeatherItemData(Activity activity, List<ProviderChoice> choices, int selectedIndex, Map<String, ItemValue> values) {
		this.activity = activity;
		this.choices = choices;
		this.selectedIndex = selectedIndex;
		this.values = values;
	}

	public void setItemLayoutId(int value) {
		itemLayoutId = value;
	}

	public void setWeatherVisible(boolean value) {
		weatherVisible = value;
	}

	public void setSelectionEnabled(boolean value) {
		selectionEnabled = value;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int value) {
		selectedIndex = value;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public Object getItem(int position) {
		return choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a choice if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = activity.getLayoutInflater().inflate(itemLayoutId, parent, false);
		}
		ProviderChoice choice = choices.get(position);
		((TextView) view.findViewById(R.id.title)).setText(choice.title);
		TextView summary = view.findViewById(R.id.summary);
		summary.setText(choice.subtitle);
		// Only null hides the summary; an empty subtitle leaves an empty line visible.
		summary.setVisibility(choice.subtitle == null ? View.GONE : View.VISIBLE);
		RadioButton radio = view.findViewById(R.id.radio);
		radio.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
		radio.setChecked(position == selectedIndex);
		// Set on every bind because recycled rows change position. The selection changes and the
		// list redraws before listeners hear of it.
		radio.setOnClickListener(v -> {
			setSelectedIndex(position);
			onSelectionChange.dispatch(null);
		});
		ItemValue value = values.get(choice.providerId);
		TextView temperature = view.findViewById(R.id.temperature);
		ImageView icon = view.findViewById(R.id.weather_icon);
		temperature.setText(value == null ? null : value.text);
		temperature.setVisibility(weatherVisible && value != null ? View.VISIBLE : View.GONE);
		icon.setVisibility(weatherVisible && value != null ? View.VISIBLE : View.GONE);
		if (value != null) {
			icon.setImageResource(value.icon);
		}
		// Example: weather visible and no value shows only the progress; a value shows the text
		// and icon; weather hidden hides all three.
		view.findViewById(R.id.progress).setVisibility(weatherVisible && value == null ? View.VISIBLE : View.GONE);
		return view;
	}
}
