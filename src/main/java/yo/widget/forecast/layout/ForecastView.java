/*
 * Builds the forecast widget's RemoteViews. A row of day cells goes into days_container, and the
 * chosen day's slot cells, made by ForecastItemsBuilder, go into hours_container. The setters only
 * store state, and createRemoteViews reads all of it on each call, so style, size and params must
 * be set first. selectedDay links the two rows. handleIntent records a tapped day and dispatches
 * onUpdateRequest so the owner rebuilds the views. onWeatherLoad dispatches the same signal, but
 * only between start and dispose and while not paused.
 */
package yo.widget.forecast.layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.weather.cache.WeatherFormatKt;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.Moment;
import yo.app.R;
import yo.host.App;
import yo.host.WeatherLoadEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.IconStyler;
import yo.widget.forecast.ClickIntentFactory;
import yo.widget.forecast.ForecastHighlighter;
import yo.widget.forecast.ForecastViewListener;

/**
 * The forecast widget's views: a row of days (name, midday temperature; a click selects the day)
 * and the selected day split into slots by ForecastItemsBuilder.
 */
public class ForecastView {
    /**
     * 86,400,000 ms; day cells step by this in local time.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Carries either the weather load event or a CHANGE event; listeners are expected to call
     * createRemoteViews again.
     */
    public final Signal<Event> onUpdateRequest = new Signal<>();
    private final MomentModel model;
    private final Context context = App.getInstance().getContext();
    private DayStyle dayStyle;
    private ClickIntentFactory clickIntentFactory;
    private ForecastHighlighter highlighter;
    private ForecastViewListener listener;
    private final ForecastSettings settings = new ForecastSettings();
    /**
     * Not clamped: with no width known, a dayCount of 0 yields no day cells.
     */
    private int dayCount = 5;
    private int width;
    private int height;
    private boolean portrait;
    private boolean fullMode = true;
    private boolean paused;
    private boolean started;
    /**
     * 0 keeps the model's own moment for the slot row; any larger value builds a moment for that
     * day.
     */
    private int selectedDay;

    public ForecastView(MomentModel model) {
        this.model = model;
    }

    public void setDayStyle(DayStyle dayStyle) {
        this.dayStyle = dayStyle;
    }

    /** Returns whether the size changed. The days that fit are at most the cells of the width. */
    public boolean setSize(int width, int height, boolean portrait) {
        // Compared before storing, so the result reflects the old values.
        boolean changed = this.width != width || this.height != height || this.portrait != portrait;
        this.width = width;
        this.height = height;
        this.portrait = portrait;
        return changed;
    }

    public void setClickIntentFactory(ClickIntentFactory factory) {
        clickIntentFactory = factory;
    }

    public void setHighlighter(ForecastHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    public void setListener(ForecastViewListener listener) {
        this.listener = listener;
    }

    /** The widget's params: dayCount, slotCount, iconStyle (int) and dayPosition. */
    public void setParams(JSONObject params) {
        dayCount = params.optInt("dayCount", 5);
        // A stored slotCount of 1 becomes 2.
        settings.slotCount = Math.max(2, params.optInt("slotCount", 5));
        settings.iconStyle = params.optInt("iconStyle", 0);
        settings.dayPosition = params.optInt("dayPosition", 0);
    }

    public void setFullMode(boolean fullMode) {
        this.fullMode = fullMode;
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void start() {
        started = true;
    }

    public void dispose() {
        started = false;
    }

    public void onWeatherLoad(WeatherLoadEvent e) {
        // A load that arrives while paused or stopped is dropped, and setPaused(false) does not
        // replay it.
        if (started && !paused) onUpdateRequest.dispatch(e);
    }

    /** A day cell's click (extra_item_id, the day index) selects that day for the widget. */
    public void handleIntent(Intent intent) {
        int item = intent.getIntExtra("extra_item_id", -1);
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Missing extras read as -1, so an intent lacking either one is ignored.
        if (item < 0 || widgetId < 0) return;
        // The choice is stored with the widget weather controller first, then copied locally
        // before dispatching, so the rebuild sees the new day.
        App.getInstance().getWidgetWeatherController().setSelectedDay(widgetId, item);
        selectedDay = item;
        onUpdateRequest.dispatch(new Event(Event.CHANGE));
    }

    public RemoteViews createRemoteViews() {
        Location location = model.location;
        LocationInfo info = location.getInfo();
        // Callers get null while the location has no info and must skip the update.
        if (info == null) return null;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_layout);
        // a host applies an update of the same layout onto the views it shows
        views.removeAllViews(R.id.days_container);
        views.removeAllViews(R.id.hours_container);
        float timeZone = info.getTimeZone();
        // Start of today in the location's local time, as local milliseconds.
        long today = TimeUtils.startOfDay(TimeUtils.localNow(timeZone));
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        // For example, width 350 with cellWidth 64 gives 5 cells, which min caps at dayCount. A
        // width of 100 gives 1, and a zero width falls back to dayCount.
        int days = width > 0 ? Math.max(1, Math.min(dayCount, width / cellWidth)) : dayCount;
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        // The day values are local times held as millisecond counts, so formatting them in GMT
        // prints the local weekday without a second zone shift.
        weekday.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (int i = 0; i < days; i++) {
            long day = today + i * DAY;
            ForecastCell cell = new ForecastCell();
            cell.setLayout(R.layout.forecast_day_cell);
            cell.textColor = dayStyle.textColor;
            cell.setDayName(i == 0 ? RsLocale.get("Today") : weekday.format(day));
            // midday, or now when today's midday has passed
            float t = location.weather.forecast.findTemperatureForGmt(Math.max(TimeUtils.localToGmt(day + DAY / 2, timeZone), TimeUtils.now()));
            // A NaN temperature, meaning no forecast value, leaves the text null.
            cell.setTemperatureText(Float.isNaN(t) ? null : WeatherFormatKt.formatTemperature(t, false, true));
            cell.iconVisible = false;
            cell.setShowBackdrop(true);
            // The selected day gets the fixed highlight RGB; the others get the style's colour.
            cell.backdropColor = i == selectedDay ? 0x117eb1 : dayStyle.color;
            // Puts the alpha into the top byte. For example, alpha 0.5 rounds 127.5 to 128, giving
            // 0x80 over the RGB colour.
            cell.setDayBackground((Math.round(dayStyle.alpha * 255) << 24) | cell.backdropColor);
            // Without a factory the day cells get no click intent.
            if (clickIntentFactory != null) cell.setClickIntent(clickIntentFactory.create(i, false, info, TimeUtils.localToGmt(day, timeZone)));
            views.addView(R.id.days_container, cell.createViews());
        }
        Moment moment = model.moment;
        // For example, selectedDay 2 sets the new moment to the local day today + 2 * DAY.
        if (selectedDay > 0) {
            moment = new Moment(timeZone);
            moment.setLocalDay(today + selectedDay * DAY);
        }
        ForecastItemsBuilder builder = new ForecastItemsBuilder(moment, location);
        builder.setSettings(settings);
        builder.setDayStyle(dayStyle);
        // Night mode comes from the model's current state, even when another day is selected.
        builder.setNightMode(model.isNight());
        builder.setDetailProvider(highlighter);
        builder.setShowDetails(fullMode);
        // Each built cell is appended to hours_container in build order.
        builder.setListener(cell -> {
            cell.setLayout(R.layout.forecast_day_cell);
            cell.textColor = dayStyle.textColor;
            cell.iconVisible = cell.iconIndex >= 0;
            // The offset is the icon index minus its set's default icon. An index 3 past the
            // default gives offset 3, and a hidden icon gets 0.
            cell.iconOffset = cell.iconVisible ? cell.iconIndex - IconStyler.getDefaultIcon(cell.iconName) : 0;
            views.addView(R.id.hours_container, cell.createViews());
        });
        builder.build();
        // Called last, so the listener can add to or override anything set above.
        if (listener != null) listener.setupViews(views);
        return views;
    }
}
