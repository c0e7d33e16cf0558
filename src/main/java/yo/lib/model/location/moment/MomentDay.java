/*
 * Holds the per-day facts for a location's current moment: the local day and weekday, a
 * temperature range, a season id, the moon phase and sun and moon event times. Each value is
 * computed on first request and cached. Location and date-change events call invalidate(). A later
 * apply() runs validate(), which drops every cache and re-reads the local day from the moment,
 * dispatching onChange only when the day actually differs. The season is chosen from the
 * location's season map, today's snow level, the forecast temperature range and forecast snow.
 * Listeners are attached by setEnabled(true) and detached by setEnabled(false) or dispose().
 */
package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.AppLog;
import rs.lib.mp.event.Signal;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.util.TextUtil;
import rs.lib.mp.astro.SkyEventTime;
import rs.lib.mp.astro.SunMoonState;
import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.Moment;
import rs.lib.time.TemperaturePoint;

import app.weather.cache.WeatherInterval;
import app.yo.data.FloatDataEntity;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;

public final class MomentDay {
	public static final Companion Companion = new Companion(null);
	/**
	 * Season returned when the location has no info or its season map has an empty sequence.
	 */
	private static final String DEFAULT_SEASON_ID = SeasonMap.SEASON_SUMMER;
	private boolean _isMoonGrowing;
	private SkyEventTime _moonRiseSetTime;
	/**
	 * Null means the season has not been computed since the last validate().
	 */
	private String _seasonId;
	private SkyEventTime _sunHumanDarkTime;
	private SkyEventTime _sunRiseSetTime;
	private TemperaturePointRange _temperatureRange;
	/**
	 * Local day in milliseconds; zero is treated as NaN, and dispose() sets it back to zero.
	 */
	private long date;
	private DateChangeMonitor dateChangeMonitor;
	private String debugSeasonId;
	private boolean isDisposed;
	private boolean isEnabled;
	/**
	 * Separate flag because findTemperatureRange can legitimately return null, so a null
	 * _temperatureRange alone cannot mark the cache as empty.
	 */
	private boolean isTemperatureRangeValid;
	private boolean isValid;
	/**
	 * NaN means the phase has not been computed yet; validate() resets it, and isMoonGrowing()
	 * recomputes on demand.
	 */
	private double moonPhase;
	private final EventListener<Event> onDateChange;
	private final EventListener<Event> onLocationChange;
	public Signal<Event> onChange;
	private int weekDay;
	private final MomentModel momentModel;

	public MomentDay(MomentModel momentModel) {
		this.momentModel = momentModel;
		this.onChange = new Signal<Event>();
		// Both listeners only call invalidate(), so a burst of events produces a single
		// recomputation at the next apply().
		this.onLocationChange = new EventListener<Event>() {

			@Override
			public void onEvent(Event e) {
				MomentDay.this.invalidate();
			}
		};
		this.onDateChange = new EventListener<Event>() {

			@Override
			public void onEvent(Event e) {
				MomentDay.this.invalidate();
			}
		};
	}

	/**
	 * Returns today's snow level from current weather, or NaN when current weather is missing or
	 * the requested day is not the calendar's current day.
	 */
	private final float findDateSnowLevel(long dateMs) {
		float timeZone;
		LocationInfo info = this.getLocation().getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}

		timeZone = info.getTimeZone();
		Calendar cal = Calendar.getInstance();
		// A NaN offset leaves the calendar in the default zone; otherwise the first zone ID
		// reported for that raw offset value is used.
		if (!Float.isNaN(timeZone)) {
			String[] ids = TimeZone.getAvailableIDs((int)timeZone);
			if (ids != null) {
				if (ids.length != 0) {
					cal.setTimeZone(TimeZone.getTimeZone(ids[0]));
				}
			}
		}

		long currentTime = cal.getTimeInMillis();
		CurrentWeather currentWeather = this.getLocation().weather.current;
		return currentWeather.have() && TimeUtils.startOfDay(currentTime) == TimeUtils.startOfDay(dateMs) ? currentWeather.weather.sky.precipitation.snow.level : Float.NaN;
	}

	/**
	 * Linearly interpolates temperature between the start of this interval and the start of the
	 * next. For example, 10° at 12:00 and 16° at 15:00 give a fraction of 1/3 at 13:00, which
	 * yields 12°. The last interval has no successor, so its own value is used.
	 */
	private final float findForecastTemperatureAt(long gmt, WeatherInterval interval) {
		if (interval == null) {
			return Float.NaN;
		}
		else {
			WeatherInterval nextInterval = interval.next;
			float temperature;
			if (nextInterval != null) {
				long gmtStart = interval.getStartTime();
				long gmtEnd = nextInterval.getStartTime();
				float fraction = (float)(gmt - gmtStart) / (float)(gmtEnd - gmtStart);
				// Out-of-range times are clamped to the interval ends and logged rather than
				// extrapolated.
				if (fraction < 0) {
					fraction = 0.0F;
					ErrorReporter.logError(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
				} else if (fraction > 1) {
					fraction = 1.0F;
					ErrorReporter.logError(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
				}

				temperature = this.interpolateNumber(interval.getWeather().temperature, nextInterval.getWeather().temperature, fraction);
			} else {
				temperature = interval.getWeather().temperature.getFloatValue();
			}

			return temperature;
		}
	}

	/**
	 * Resolution order: no location info gives the default season, and an explicit location season
	 * wins next. An empty map sequence also gives the default. Any known snow depth above zero
	 * forces winter. A winter map season without snow gives the closest season, with winter turned
	 * into naked. Otherwise temperature rules may upgrade the season to winter.
	 */
	private final String findSeasonId(long dateMs) {
		boolean checkSnowSky = false;
		boolean checkSnowNaked = false;
		Location location = this.momentModel.location;
		TemperaturePointRange temperatureRange = this.getTemperatureRange();
		LocationInfo info = location.getInfo();
		if (info == null) {
			return DEFAULT_SEASON_ID;
		}
		else {
			String locationSeasonId = location.getSeasonId();
			if (locationSeasonId != null) {
				return locationSeasonId;
			}
			else {
				SeasonMap map = info.getSeasonMap();
				if (map == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}

				List seq = map.getSequence();
				if (seq.size() == 0) {
					AppLog.error(new RuntimeException("seq.size()=0, seasonMap=" + map));
					return DEFAULT_SEASON_ID;
				} else {
					int seasonIndex = map.findSeasonIndex(dateMs);
					String seasonId = ((SeasonMapItem)seq.get(seasonIndex)).getSeasonId();
					// NaN when there is no current weather for today. NaN fails both the depth > 0
					// test and the depth == 0 test, so only the temperature branch can set
					// checkSnowNaked.
					float depth = this.findDateSnowLevel(dateMs);
					if (depth > 0) {
						return SeasonMap.SEASON_WINTER;
					}

					// A winter season without snow falls back to the closest season,
					// unless the snow level is unknown and it is not warm
					if (Intrinsics.areEqual(SeasonMap.SEASON_WINTER, seasonId)) {
						if (depth == 0.0F) {
							checkSnowNaked = true;
						} else if (temperatureRange != null) {
							TemperaturePoint max = temperatureRange.max;
							if (max == null) {
								throw new IllegalStateException("Required value was null.".toString());
							}

							// With unknown depth, a winter day whose max is at least 5° is treated
							// as snowless.
							checkSnowNaked = max.value >= 5;
						}
					}

					if (!checkSnowNaked) {
						if (temperatureRange != null) {
							TemperaturePoint max = temperatureRange.max;
							if (max == null) {
								throw new IllegalStateException("Required value was null.".toString());
							}

							// Very cold days are winter; moderately cold ones only when snow is in the sky
							if (max.value <= -5) {
								seasonId = SeasonMap.SEASON_WINTER;
							} else {
								// For example, a max of -3°, or a max of 1° with a min of -7°,
								// becomes winter only if findSkySnow() reports snow.
								if (max.value <= -2) {
									checkSnowSky = true;
								} else {
									TemperaturePoint min = temperatureRange.min;
									if (min == null) {
										throw new IllegalStateException("Required value was null.".toString());
									}

									if (min.value < -5) {
										checkSnowSky = true;
									}
								}

								if (checkSnowSky && this.findSkySnow()) {
									seasonId = SeasonMap.SEASON_WINTER;
								}
							}
						}

						return seasonId;
					} else {
						SeasonMapItem item = map.findClosestSeasonToDate(seasonIndex, dateMs);
						if (item == null) {
							throw new IllegalStateException("Required value was null.".toString());
						}

						seasonId = item.getSeasonId();
						return Intrinsics.areEqual(SeasonMap.SEASON_WINTER, seasonId) ? SeasonMap.SEASON_NAKED : seasonId;
					}
				}
			}
		}
	}

	/**
	 * Reports snow today in current weather, or in any forecast interval that starts within the 24
	 * hours after local midnight of this.date.
	 */
	private final boolean findSkySnow() {
		LocationInfo info = this.getLocation().getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}

		float timeZone = info.getTimeZone();
		ForecastWeather forecast = this.getLocation().weather.forecast;
		if (TimeUtils.compareDays(TimeUtils.localNow(timeZone), this.date) == 0L) {
			CurrentWeather current = this.getLocation().weather.current;
			if (current.have() && current.weather.sky.precipitation.isSnow()) {
				return true;
			}
		}

		long dayStart = TimeUtils.localToGmt(this.date, timeZone);
		int start = forecast.findForecastPointIndexForGmt(dayStart);
		int end = forecast.findForecastPointIndexForGmt(86400000L + dayStart);
		// Either bound falling outside the forecast counts as no snow, even if part of the day is
		// covered.
		if (start == -1) {
			return false;
		} else if (end == -1) {
			return false;
		} else {
			List<WeatherInterval> intervals = forecast.getForecastIntervals();

			// The end index is exclusive, so the interval containing the next midnight is not
			// checked.
			for (int i = start; i < end; ++i) {
				if (intervals.get(i).getWeather().sky.precipitation.isSnow()) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Builds the day's range from the forecast, starting at the next forecast point when the date
	 * is today so that past intervals are skipped, and at local midnight otherwise. It then merges
	 * in current weather if that was updated on the same local day.
	 */
	private final TemperaturePointRange findTemperatureRange(long dateMs) {
		long gmtStart;
		if (!(dateMs != 0L)) {
			throw new IllegalStateException("date is NaN".toString());
		}


		LocationInfo info = this.getLocation().getInfo();
		if (info == null) {
			AppLog.log("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + this.getLocation().getResolvedId());
			return null;
		}

		float timeZone = info.getTimeZone();
		long gmtNow = TimeUtils.gmtNow();
		ForecastWeather forecast = this.getLocation().weather.forecast;
		List forecastIntervals = forecast.getForecastIntervals();
		if (TimeUtils.compareDays(TimeUtils.localNow(timeZone), dateMs) == 0L && !forecastIntervals.isEmpty()) {
			// The index after the one covering now; when that passes the end of the list, there is
			// no future forecast left for today.
			int indexStart = forecast.findForecastPointIndexForGmt(gmtNow) + 1;
			if (indexStart >= forecastIntervals.size()) {
				AppLog.log("indexStart is out of bounds, indexStart=" + indexStart + ", forecastIntervals.size()=" + forecastIntervals.size() + ", gmtNow=" + gmtNow);
				return null;
			}

			gmtStart = ((WeatherInterval)forecastIntervals.get(indexStart)).getStartTime();
		} else {
			gmtStart = TimeUtils.localToGmt(TimeUtils.setTimeOfDay(dateMs, 0.0F), timeZone);
		}

		TemperaturePointRange range;
		// Converts gmtStart to local time with the hour offset and proceeds only if it is not past
		// the end of the day. For example, an offset of 2 adds 7,200,000 ms.
		if (gmtStart + (long)(3600000L * timeZone) <= dateMs + 86400000L) {
			// 23.983334 hours is 23:59 local, the last minute of the day.
			range = this.findForecastTemperatureRangeGmtForGmtRange(gmtStart, TimeUtils.localToGmt(TimeUtils.setTimeOfDay(dateMs, 23.983334F), timeZone));
			if (range != null) {
				// Forecast range times are GMT; they are shifted to local time so they match the
				// local time used for the current-weather point below.
				range.toLocalTime(timeZone);
			}
		} else {
			range = null;
		}

		CurrentWeather current = this.getLocation().weather.current;
		if (current.have()) {
			long currentWeatherGmt = current.weather.updateTime.longValue;
			if (TimeUtils.isNaN(currentWeatherGmt)) {
				throw new IllegalStateException("currentWeatherGmt is NaN".toString());
			}

			long currentWeatherLocalTime = TimeUtils.gmtToLocal(currentWeatherGmt, timeZone);
			if (TimeUtils.compareDays(currentWeatherLocalTime, dateMs) == 0L) {
				float temperature = current.weather.temperature.getFloatValue();
				if (range == null) {
					// With no forecast range, a single current reading serves as both min and max.
					TemperaturePoint point = new TemperaturePoint(currentWeatherLocalTime, temperature);
					range = new TemperaturePointRange(point, point);
				} else {
					range.expand2(currentWeatherLocalTime, temperature);
				}
			}
		}

		return range;
	}

	private final Location getLocation() {
		return this.momentModel.location;
	}

	private final Moment getMoment() {
		return this.momentModel.getMoment();
	}

	private final SkyEventTime getMoonRiseSetTime() {
		LocationInfo info = this.getLocation().getInfo();
		if (info != null) {
			if (this._moonRiseSetTime == null) {
				this._moonRiseSetTime = new SkyEventTime(info.getEarthPosition(), this.date, info.getTimeZone(), "moonRiseSet");
			}

			return this._moonRiseSetTime;
		} else {
			return null;
		}
	}

	/**
	 * Computes the range once per validation cycle, using the flag rather than a null check.
	 */
	private final TemperaturePointRange getTemperatureRange() {
		if (!this.isTemperatureRangeValid) {
			this.isTemperatureRangeValid = true;
			this._temperatureRange = this.findTemperatureRange(this.date);
		}

		return this._temperatureRange;
	}

	private final float interpolateNumber(FloatDataEntity one, FloatDataEntity two, float f) {
		float a = one.getFloatValue();
		float b = two.getFloatValue();
		// Returns NaN if either end is NaN instead of propagating a half-known value.
		return !Float.isNaN(a) && !Float.isNaN(b) ? a + f * (b - a) : Float.NaN;
	}

	private final void updateMoonPhase() {
		LocationInfo info = this.getLocation().getInfo();
		if (info != null) {
			// Phase is computed at local midnight of the day, converted to GMT, using the
			// location's shared sun and moon calculator.
			long dayMmt = TimeUtils.localToGmt(TimeUtils.startOfDay(this.date), info.getTimeZone());
			SunPositionCalc psc = this.getLocation().getSunMoonStateComputer();
			psc.setTime(dayMmt);
			SunMoonState state = psc.computeState(info.getEarthPosition());
			this.moonPhase = state.moonPhase;
			this._isMoonGrowing = state.isMoonGrowing;
		}
	}

	/**
	 * Clears every cached per-day value before the day is re-read; the caches refill lazily
	 * through their getters. With no location info, only the caches are cleared and date stays
	 * unchanged.
	 */
	private final void validate() {
		this.isTemperatureRangeValid = false;
		this._seasonId = null;
		this._sunRiseSetTime = null;
		this._sunHumanDarkTime = null;
		this._moonRiseSetTime = null;
		this.moonPhase = Float.NaN;
		if (this.getLocation().getInfo() != null) {
			boolean changed = false;
			long value = this.getMoment().getLocalDay();
			// Compares by calendar day, so a moment moving within the same day does not dispatch
			// onChange.
			if (TimeUtils.compareDays(this.date, value) != 0L) {
				this.date = value;
				changed = true;
			}

			// A zero date stands for NaN
			if (value == 0L) {
				ErrorReporter.putString("moment", "" + this.getMoment().toString());
				ErrorReporter.logError(new IllegalStateException("date is NaN"));
			} else {
				this.weekDay = TimeUtils.getWeekDay(value);
			}

			if (changed) {
				this.onChange.dispatch(null);
			}
		}
	}

	/**
	 * Validation runs at most once until the next invalidate().
	 */
	public final void apply() {
		if (!this.isValid) {
			this.validate();
			this.isValid = true;
		}
	}

	public final void dispose() {
		this.isDisposed = true;
		// Detaches the listeners before the monitor is disposed, so no late event reaches
		// invalidate().
		this.setEnabled(false);
		DateChangeMonitor monitor = this.dateChangeMonitor;
		if (monitor != null) {
			monitor.dispose();
		}

		this.date = 0L;
	}

	/**
	 * Collects min and max temperature points between two GMT times. Endpoints that fall inside
	 * the forecast are interpolated. Each interval start strictly after gmtStart, up to and
	 * including the end interval, adds its raw value. A bound outside the forecast widens to the
	 * first or last interval. It returns null when both bounds are outside, or when min or max
	 * stays unset.
	 */
	public final TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long gmtStart, long gmtEnd) {
		TemperaturePointRange result = new TemperaturePointRange(null, null);
		ForecastWeather forecast = this.getLocation().weather.forecast;
		List intervals = forecast.getForecastIntervals();
		int start = forecast.findForecastPointIndexForGmt(gmtStart);
		int end = forecast.findForecastPointIndexForGmt(gmtEnd);
		if (start == -1 && end == -1) {
			return null;
		} else {
			if (start == -1) {
				start = 0;
			} else {
				result.expand2(gmtStart, this.findForecastTemperatureAt(gmtStart, (WeatherInterval)intervals.get(start)));
				// The interval containing gmtStart began before it, so its raw start value is
				// skipped in favor of the interpolated one.
				++start;
				if (start == intervals.size()) {
					return result;
				}
			}

			if (end == -1) {
				end = intervals.size() - 1;
			} else {
				result.expand2(gmtEnd, this.findForecastTemperatureAt(gmtEnd, (WeatherInterval)intervals.get(end)));
			}

			if (start <= end) {
				for (int i = start; i <= end; ++i) {
					WeatherInterval interval = (WeatherInterval)intervals.get(i);
					float temperature = interval.getWeather().temperature.getFloatValue();
					result.expand2(interval.getStartTime(), temperature);
				}
			}

			if (result.min != null && result.max != null) {
				return result;
			} else {
				AppLog.warn("range.min or range.max is null, range=" + result);
				return null;
			}
		}
	}

	public final long getDate() {
		return this.date;
	}

	/**
	 * A debug season overrides everything. Otherwise the value is computed once and cached until
	 * validate() clears it, and the method throws if the date is NaN.
	 */
	public final String getSeasonId() {
		String id = this.debugSeasonId;
		if (id != null) {
			return id;
		} else {
			String seasonId = this._seasonId;
			if (seasonId == null) {
				if (TimeUtils.isNaN(this.date)) {
					ErrorReporter.putBoolean("isEnabled", this.isEnabled);
					ErrorReporter.putBoolean("isDisposed", this.isDisposed);
					throw new IllegalStateException("date is NaN");
				}

				id = this.findSeasonId(this.date);
				this._seasonId = id;
				return id;
			} else {
				return seasonId;
			}
		}
	}

	/**
	 * The event time is built from the local date converted to GMT and cached until validate().
	 */
	public final SkyEventTime getSunHumanDarkTime() {
		LocationInfo info = this.getLocation().getInfo();
		if (info != null) {
			if (this._sunHumanDarkTime == null) {
				float timeZone = info.getTimeZone();
				long dayMmt = TimeUtils.localToGmt(this.date, timeZone);
				this._sunHumanDarkTime = new SkyEventTime(info.getEarthPosition(), dayMmt, info.getTimeZone(), "humanDark");
			}

			return this._sunHumanDarkTime;
		} else {
			return null;
		}
	}

	public final SkyEventTime getSunRiseSetTime() {
		LocationInfo info = this.getLocation().getInfo();
		if (info != null) {
			if (this._sunRiseSetTime == null) {
				float timeZone = info.getTimeZone();
				long dayMmt = TimeUtils.localToGmt(this.date, timeZone);
				this._sunRiseSetTime = new SkyEventTime(info.getEarthPosition(), dayMmt, info.getTimeZone(), "sunRiseSet");
			}

			return this._sunRiseSetTime;
		} else {
			return null;
		}
	}

	public final int getWeekDay() {
		return this.weekDay;
	}

	/**
	 * Only the first call after a validation acts. It invalidates the moment and requests a day
	 * delta from the model, so repeated events cost nothing.
	 */
	public final void invalidate() {
		if (this.isValid) {
			this.isValid = false;
			this.momentModel.getMoment().invalidate();
			this.momentModel.requestDelta().day = true;
		}
	}

	public final boolean isEnabled() {
		return this.isEnabled;
	}

	public final boolean isMoonGrowing() {
		if (Double.isNaN(this.moonPhase)) {
			this.updateMoonPhase();
		}

		return this._isMoonGrowing;
	}

	public final boolean isNotableDate(int dateKind) {
		Location location = this.momentModel.location;
		LocationInfo info = location.getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}

		return info.isNotableDate(this.date, dateKind);
	}

	public final boolean isWeekend() {
		// Weekday values 0 and 6 count as weekend.
		return this.weekDay == 6 || this.weekDay == 0;
	}

	/**
	 * Compared by reference; a change invalidates the day so the override shows at the next
	 * apply().
	 */
	public final void setDebugSeasonId(String id) {
		if (this.debugSeasonId != id) {
			this.debugSeasonId = id;
			this.invalidate();
		}
	}

	/**
	 * The monitor is created on the first state change, and the date is seeded from the moment's
	 * local day at that point. Listeners are added when enabled and removed when disabled.
	 */
	public final void setEnabled(boolean value) {
		if (this.isEnabled != value) {
			this.isEnabled = value;
			DateChangeMonitor dcm = this.dateChangeMonitor;
			if (this.dateChangeMonitor == null) {
				dcm = new DateChangeMonitor(this.momentModel.getMoment());
				this.date = this.momentModel.getMoment().getLocalDay();
				this.dateChangeMonitor = dcm;
			}

			if (!value) {
				this.momentModel.location.onChange.remove(this.onLocationChange);
				dcm.onChange.removeListener(this.onDateChange);
			} else {
				this.momentModel.location.onChange.add(this.onLocationChange);
				dcm.onChange.add(this.onDateChange);
			}

		}
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("temperature range  ");
		text.append(this.getTemperatureRange());
		text.append("\nseasonId=");
		text.append(this.getSeasonId());
		if (this.getSunRiseSetTime() != null) {
			text.append("\nSun...\n");
			text.append(TextUtil.INSTANCE.indent(String.valueOf(this.getSunRiseSetTime())));
		}

		if (this.getMoonRiseSetTime() != null) {
			text.append("\nMoon...\n");
			text.append(TextUtil.INSTANCE.indent(String.valueOf(this.getMoonRiseSetTime())));
		}

		return text.toString();
	}

	/**
	 * Empty holder; its marker constructor only delegates to the private one.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
