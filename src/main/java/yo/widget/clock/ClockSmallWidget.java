/*
 * Builds the data for a small clock widget from a MomentModel, a DayStyle config and size, dim and
 * button settings. Callers supply these through setters before calling createRemoteViews. It picks
 * a normal or large layout from the available size, then sizes the clock text to fit the height.
 * It fills in time, date, title, weather and wind, and, when interactive, click intents. Before
 * API 17 the time and date are preformatted strings. Otherwise only a time zone and a date pattern
 * are stored.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import yo.host.App;
import app.core.AppLog;
import lib.core.android.util.IconStyles;
import app.core.platform.device.IntentLauncher;
import rs.lib.mp.event.Signal;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import app.weather.model.Wind;
import app.weather.model.WindDirection;

import rs.lib.mp.locale.CalendarNames;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.units.MeasureFormatter;
import rs.lib.mp.units.UnitLabel;
import rs.lib.time.Moment;
import rs.lib.mp.time.TimeFormat;

import yo.app.R;
import yo.widget.IconStyler;
import yo.widget.WidgetController;
import yo.widget.WidgetExtras;
import yo.widget.clock.data.ClockWidgetData;
import yo.widget.clock.info.ClockTextMeasurer;
import yo.widget.forecast.layout.DayStyle;
import yo.widget.forecast.layout.WidgetCellBase;
import yo.widget.forecast.layout.palette.ColorPalette;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;

public class ClockSmallWidget {
  private final Location location;
  private final Moment moment;
  public int customBackground = 0;
  private Context context;
  private ClockTextMeasurer textMeasurer;
  private DayStyle config;
  private boolean dimmed;
  private boolean showButton;
  private int widthDp;
  public ColorPalette.ColorPair colors;
  private WidgetExtras topExtras;
  private WidgetExtras bottomExtras;
  private final MomentModel model;
  private final boolean legacyApi; // API level below 17
  private int heightDp;

  public ClockSmallWidget(MomentModel model) {
    new Signal<>();
    this.context = App.getInstance().getContext();
    this.textMeasurer = new ClockTextMeasurer(context);
    this.model = model;
    this.moment = model.moment;
    this.location = model.location;
    legacyApi = Build.VERSION.SDK_INT < 17;
    if (legacyApi) {
      new LegacyDateFormatter();
      new LegacyTimeFormatter();
    }
  }

  private String getDatePattern() {
    StringBuilder b = new StringBuilder();
    // From API 18 the locale's best ordering of weekday, month and day is used. Older devices get
    // a fixed pattern.
    if (Build.VERSION.SDK_INT < 18) {
      b.append("EE dd MMM");
    } else {
      b.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
    }
    return b.toString();
  }

  private boolean isLargeEnough(int clockHeight) {
    // The large layout requires API 16, a height of at least the min big height, and a width of at
    // least 300 dp. When not compact, the config button's touch width is subtracted from that 300,
    // e.g. 260 dp if the button is 40 dp.
    if (Build.VERSION.SDK_INT < 16) return false;
    int minHeight = getMinBigHeight();
    int clockHeightDp = IconStyles.pxToDp(context, clockHeight);
    if (clockHeightDp < minHeight) return false;

    int w = 300;
    if (!config.compact) {
      w -= IconStyles.dimenToDp(context, R.dimen.widget_config_button_touch_width);
    }

    int widthDp = IconStyles.pxToDp(context, this.widthDp);
    return widthDp >= w;
  }

  private int getWeatherIcon(MomentWeatherData weather, boolean isNight) {
    WeatherIconPicker picker = new WeatherIconPicker();
    return picker.pickForDayTime(weather, isNight);
  }

  protected String describeWind(MomentWeatherData weather) {
    Wind wind = weather.wind;
    float speed = wind.speed.getFloatValue();
    // A missing speed yields null, so the caller stores no wind text.
    if (Float.isNaN(speed)) return null;
    String text = MeasureFormatter.getInstance().format("wind_speed", Math.abs(speed), false);

    float gust = wind.gusts.getFloatValue();
    // Gusts are shown as a range only when they differ from the speed by more than 0.01, giving a
    // form like "5-8 <unit> (<compass>)".
    if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
      String gustText = MeasureFormatter.getInstance().format("wind_speed", Math.abs(gust), false);
      text = text + "-" + gustText;
    }

    text += " " + UnitLabel.get(MeasureFormatter.getInstance().getUnitSystem().getUnit("wind_speed"));

    WindDirection direction = wind.direction;
    // A variable direction shows a translated label instead of a compass point.
    if (direction.variable) {
      text += " " + RsLocale.translate("Variable");
    }
    else {
      float directionValue = direction.getFloatValue();
      if (!Float.isNaN(directionValue)) {
        String compass = WeatherFormatKt.compassDirection(directionValue, true, false);
        text += " (" + compass + ")";
      }
    }

    return text;
  }

  public int getMinBigHeight() {
    return IconStyles.dimenToDp(context, R.dimen.small_clock_widget_min_big_height);
  }

  public WidgetCellBase createRemoteViews() {
    ClockWidgetData cwd = new ClockWidgetData();
    int layout = config.bold ? R.layout.clock_small_widget_layout_bold : R.layout.clock_small_widget_layout;

    // The large layout replaces either normal layout and keeps the bold choice.
    boolean isLargeEnough = isLargeEnough(heightDp);
    if (isLargeEnough) {
      layout = R.layout.clock_small_widget_layout_58;
      if (config.bold) layout = R.layout.clock_small_widget_layout_58_bold;
    }
    cwd.setLayout(layout);
    
    int back = config.rounded ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
    // Any positive custom background overrides the rounded or square default.
    if (customBackground > 0) back = customBackground;
    cwd.background = back;

    String locationId = location.getResolvedId();
    String selectedLocationId = App.getInstance().getSelection().getSelectedLocationId();
    String homeId = App.getInstance().getLocationManager().resolveHomeId();
    // A selected location that is not the home location gets a fixed colour and alpha, marking it
    // as the current one.
    boolean isCurrent = rs.lib.util.StringUtil.equal(locationId, selectedLocationId) && !rs.lib.util.StringUtil.equal(locationId, homeId);
    float alpha = config.alpha;
    int color = config.color;

    if (isCurrent) {
      alpha = 0.8f;
      color = 0xff117eb1;
    }
    cwd.color = color;
    cwd.alpha = alpha;
    // A palette colour pair, if set, overrides both the config and the current-location colours.
    if (colors != null) {
      cwd.color = colors.color;
      cwd.alpha = colors.alpha;
    }
    cwd.textColor = config.textColor;

    boolean compact = config.compact;

    // These are the defaults. The clock size is overwritten below whenever a height is known.
    int clockTextSize = 26;
    int infoTextSize = 14;
    if (isLargeEnough) {
      clockTextSize = 50;
      infoTextSize = 16;
    }
    textMeasurer.textSize = IconStyles.dpToPx(context, infoTextSize);
    // The date line's height, measured at the info text size, is reserved below the clock.
    int dateTextHeight = textMeasurer.measureText("Mon 1 Dec");

    // The clock gets the height left after the date line and bottom padding. The largest text size
    // at which "99:99" fits there becomes the clock size.
    if (heightDp > 0) {
      int pad = context.getResources().getDimensionPixelOffset(R.dimen.small_clock_widget_bottom_padding);
      int clockHeight = heightDp - dateTextHeight - pad;
      int clockSize = textMeasurer.fitTextSize("99:99", clockHeight);
      clockTextSize = IconStyles.pxToDp(context, clockSize);
    }

    // Old APIs need the time, am/pm and date preformatted here. The am/pm part is shown only when
    // non-empty.
    if (legacyApi) {
      TimeFormatter formatter = App.getInstance().getTimeFormatter();
      long time = moment.getTimeMillis();
      cwd.setTime(formatter.formatTime(time, false, false));
      String ampm = formatter.formatAmPm(time);
      cwd.setAmPmVisible(!TextUtils.isEmpty(ampm));
      cwd.setAmPm(ampm);
      long millisec = moment.getTimeMillis();
      String month = CalendarNames.getMonthNames().get(TimeUtils.getMonth(millisec) - 1);
      String day = "" + TimeUtils.getDayOfMonth(millisec);
      int dayOfWeek = TimeUtils.getDayOfWeek(millisec);
      cwd.setDate(TimeFormat.formatDate(month, CalendarNames.getWeekdayNames().get(dayOfWeek), day,
          RsLocale.getLanguage(RsLocale.getLocale())));
    } else {
      cwd.setTimeZone(TimeFormat.formatGmtZone(moment.getTimeZone() + TimeUtils.getOffsetMinutes()/60.0f));
      cwd.setDatePattern(getDatePattern());
    }

    cwd.setClockSize(clockTextSize);
    cwd.setAmPmSize(infoTextSize);

    LocationInfo info = LocationInfoCollection.geti().getOrNull(locationId);
    // Without location info no widget data is produced and null is returned.
    if (info == null) {
      AppLog.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
      return null;
    }

    String title = info.formatTitle();
    cwd.setTitle(title);

    // weather info section
    MomentWeatherData w = model.weather;
    cwd.setTemperature(WeatherFormatKt.temperature(w, false, false));
    // Icon and wind appear only when weather is available and not stale.
    boolean weatherVisible = w.available && !w.isStale();
    cwd.setWeatherVisible(weatherVisible);
    String iconStyle = config.iconStyle;
    cwd.setIconStyle(iconStyle);

    if (weatherVisible) {
      boolean isNight = model.isNight();
      // The picker's result is used as an offset from the base drawable id.
      cwd.setIcon(IconStyler.getDefaultIcon(config.iconStyle) + getWeatherIcon(w, isNight));
    }

    if (w.available && !w.isStale()) {
      cwd.setWind(describeWind(w));
    }


    cwd.setCompact(compact);
    // Dimmed widgets show the button faintly and get no click intents below.
    cwd.setButtonAlpha(dimmed ? 51 : 255);

    if (!dimmed && isShowButton()) {
      PendingIntent c = WidgetController.createPendingIntent(context, config.widgetId, location.getId(), 6);
      cwd.setWidgetClick(c);
      // Each PendingIntent takes a fresh request code from the shared counter, so earlier intents
      // are not reused.
      c = PendingIntent.getActivity(context, ++WidgetController.requestCounter, IntentLauncher.createClockIntent(), PendingIntent.FLAG_IMMUTABLE);
      cwd.setClockClick(c);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
      // The calendar click is set only if some activity can resolve the intent.
      if (IntentLauncher.canResolve(context, intent)) {
        PendingIntent pi = PendingIntent.getActivity(context, ++WidgetController.requestCounter, intent, PendingIntent.FLAG_IMMUTABLE);
        cwd.setCalendarClick(pi);
      }

      if (topExtras != null) {
        cwd.setTopExtras(topExtras.build());
      }

      if (bottomExtras != null) {
        cwd.setBottomExtras(bottomExtras.build());
      }
    }

    return cwd;
  }

  public boolean isShowButton() {
    return showButton;
  }

  public void setTopExtras(WidgetExtras extras) {
    topExtras = extras;
  }

  public void setShowButton(boolean show) {
    this.showButton = show;
  }

  public void setBottomExtras(WidgetExtras extras) {
    bottomExtras = extras;
  }

  public void setDimmed(boolean dimmed) {
    this.dimmed = dimmed;
  }

  public void setSize(int widthDp, int heightDp, boolean b) {
    this.widthDp = widthDp;
    this.heightDp = heightDp;
  }

  public void setConfig(DayStyle config) {
    this.config = config;
  }
}
