// Stand-in for the GL UI time bar (the engine is not rebuilt): spans the screen's width, maps the moment's local day, and tomorrow's start when shown, onto its width, holds its weather layer and shows the moment's time.
package yo.lib.gl.ui.timeBar;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.display.TextField;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends UiControl {
    private static final long DAY = 86400000L;
    public float sideMargin;
    private final MomentModel model;
    private boolean tomorrowVisible = true;
    private final WeatherLayer weatherLayer;
    private final TextField time = new TextField();
    /** Shows the moment's time and lays out what the change invalidated, as the engine's next frame would. */
    private final EventListener<Event> onModelChange = e -> {
        time.setText(TimeFormatter.formatTime(null, getMoment().getLocalTime(), false, false));
        validate();
    };

    public TimeBar(MomentModel model) {
        this.model = model;
        name = "timeBar";
        weatherLayer = new WeatherLayer(this);
        addChild(weatherLayer);
        time.name = "time";
        addChild(time);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        model.onChange.add(onModelChange);
        onModelChange.onEvent(null);
    }

    @Override
    protected void doStageRemoved() {
        model.onChange.remove(onModelChange);
        super.doStageRemoved();
    }

    public Moment getMoment() { return model.moment; }

    public Location getLocation() { return model.location; }

    public WeatherLayer getWeatherLayer() { return weatherLayer; }

    public boolean isTomorrowVisible() { return tomorrowVisible; }

    public void setTomorrowVisible(boolean value) { tomorrowVisible = value; }

    private long span() { return tomorrowVisible ? DAY * 3 / 2 : DAY; }

    /** The x of a local time: the day starts at the side margin. */
    public float getXForTime(long localTime) {
        float w = getWidth() - 2 * sideMargin;
        return sideMargin + (localTime - getMoment().getLocalDay()) * w / span();
    }

    public long getTimeForX(float x) {
        float w = getWidth() - 2 * sideMargin;
        return getMoment().getLocalDay() + (long) ((x - sideMargin) * span() / w);
    }

    /** Spans the screen's width unless it was given one, as the engine lays the bar out across the stage. */
    @Override
    protected void doLayout() {
        if (getWidth() == 0) setWidth(android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels);
        weatherLayer.setWidth(getWidth());
        weatherLayer.invalidate();
    }
}
