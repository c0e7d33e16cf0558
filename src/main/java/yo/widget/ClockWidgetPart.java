/*
 * Draws a live clock into a widget's RemoteViews and keeps it current. onStart creates a
 * one-second Timer and subscribes to the app event bus, and onStop undoes both and clears the
 * timer. updateContent calls updateClock, which formats the moment's time, sizes the text and
 * pushes the views to AppWidgetManager. While the part is started, it then re-arms the timer to
 * fire just after the next minute boundary. Each tick invalidates the controller, which leads back
 * into updateContent and re-arms the timer again.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import yo.host.App;
import app.core.AppLog;
import lib.core.android.util.IconStyles;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.app.R;
import yo.widget.clock.info.ClockTextSizer;
import yo.widget.views.ViewHelper;

public class ClockWidgetPart extends WidgetPart {
  private Context context;
  private boolean bigView;
  private Timer timer;
  /**
   * Any event on the app bus forces a redraw, independent of the timer.
   */
  private EventListener<Event> minuteListener = (e) -> controller.invalidate();
  private EventListener<Event> tickListener = new EventListener<Event> () {
    @Override
    public void onEvent(Event event) {
      // A tick can still arrive after onStop has cleared the timer, so it is ignored rather than
      // rescheduled.
      if (timer == null) return;
      controller.invalidate();
      scheduleNextTick();
    }
  };
  private final ClockTextSizer textSizer;

  public ClockWidgetPart(WidgetController c) {
    super(c);
    context = App.getInstance().getContext();
    textSizer = new ClockTextSizer(controller.textMeasurer);
  }

  private void updateClock(RemoteViews rv) {
    Moment m = controller.getModel().getMomentModel().moment;
    TimeFormatter f =  App.getInstance().getTimeFormatter();
    long time = m.getTimeMillis();
    String timeText = f.formatTime(time, false, false);
    rv.setTextViewText(R.id.clock, timeText);

    setText(rv, R.id.clock, timeText);
    String ampm = f.formatAmPm(time);
    // An empty am/pm string, as with a 24-hour format, hides the am/pm view entirely.
    boolean ampmVisible = !"".equals(ampm);
    
    // Big views start from 80 dp and others from 48 dp. The sizer turns that into the clock size,
    // and am/pm gets a third of it, e.g. 90 px gives 30 px.
    int defaultTextSize = IconStyles.dpToPx(context, 48);
    int asideTextSize = bigView ? IconStyles.dpToPx(context, 80) : defaultTextSize;

    int clockTextSize = textSizer.computeClockSize(asideTextSize);
    int ampmSize = clockTextSize / 3;

    ViewHelper.setTextSize(rv, R.id.clock, clockTextSize);
    rv.setViewVisibility(R.id.ampm, ampmVisible ? View.VISIBLE : View.GONE);
    if (ampmVisible) {
      setText(rv, R.id.ampm, ampm);
      ViewHelper.setSecondaryTextSize(rv, R.id.ampm, ampmSize);
    }

    AppLog.info("WidgetClockPartController", "updateContent: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, ampmSize);
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(controller.getContext());
    // The finished views are pushed straight to the widget host here.
    widgetManager.updateAppWidget(controller.getModel().getProvider().id, rv);

    if (AppLog.debugEnabled) AppLog.debug("ClockController, updated with text: " + timeText);
  }

  private void scheduleNextTick() {
    Moment moment = controller.getModel().getMomentModel().moment;
    
    // The timer is stopped first, so a non-live moment leaves no pending tick.
    timer.stop();
    if (!moment.isLive()) return;

    long momentTime = moment.getTimeMillis();
    
    // fire 100 ms after the start of the next minute
    long milliseconds = 1000 - (momentTime % 1000) + 100;

    long second = TimeUtils.getSeconds(momentTime);
    
    // The remaining whole seconds plus the millisecond remainder, e.g. at 30.400 s: 29000 + (600 +
    // 100) = 29700 ms, landing at 0.100 s of the next minute.
    long tick = (60 - second - 1) * 1000 + milliseconds;
    timer.setDelay(tick);
    timer.start();
  }

  @Override
  protected void onStop() {
    if (timer == null) return;
    timer.getOnTick().remove(tickListener);
    App.getInstance().eventBus.removeListener(minuteListener);
    timer.stop();
    timer = null;
  }

  @Override
  protected void onStart() {
    // The one-second delay only covers the first tick. Later delays are set by scheduleNextTick.
    timer = new Timer(1000L);
    timer.getOnTick().add(tickListener);
    App.getInstance().eventBus.add(minuteListener);
  }

  @Override
  protected void updateContent(RemoteViews views) {
    if (hidden) return;
    updateClock(views);
    // Rescheduling only while started, so a stopped part never recreates ticks.
    if (timer != null) scheduleNextTick();
  }

  public void setBaseTextSize(int baseTextSize) {
    textSizer.setBaseSize(baseTextSize);
  }

  public void setBigView(boolean bigView) {
    this.bigView = bigView;
  }

  public void setAmPmBaseSize(int ampmSize) {
    textSizer.setAmPmBaseSize(ampmSize);
  }
}
