/*
 * Keeps one moment model's weather data filled from the location's current weather, forecast
 * intervals, user-reported weather and an optional debug overlay. Listeners on the location, the
 * moment, the weather manager and the debug data only call invalidate, which marks the data stale
 * and requests a weather delta. apply later rebuilds it through validate, which picks a source by
 * the moment's time, lets debug values win, then resets the data. Live moments use current weather
 * and switch to a forecast interval when current weather is expired or is stale nowcasting; for
 * the home location they lay user weather on top while keeping a provider-only copy. Work is split
 * between the location's thread and the app thread by posted tasks, several of which bail out once
 * isDisposed is set; setEnabled(true) starts listening and dispose ends it.
 */
package yo.lib.model.location.moment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import yo.host.App;
import app.core.AppLog;

import app.yo.data.StringDataEntity;
import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherCache;
import app.weather.cache.WeatherInterval;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherState;
import app.weather.model.HaveRateValue;
import app.weather.model.Precipitation;
import app.weather.model.UntranslatedText;
import app.weather.model.WeatherConditions;
import app.weather.model.Wind;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import rs.lib.util.StringUtil;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;

/**
 * Builds the weather of a moment model from the current, forecast and user weather.
 */
public final class MomentWeatherController {
    /**
     * Fifteen minutes: once the current nowcasting weather is at least this old,
     * findLiveNowcastingInterval may switch to a forecast interval.
     */
    private static final long NOWCASTING_EXPIRATION_AGE_MS = 900000;
    /**
     * Only a moment model with this name logs the current-weather age in
     * findLiveNowcastingInterval.
     */
    public static final String MAIN_ACTIVITY_MOMENT_MODEL_NAME = "main moment model";
    public static final Companion Companion = new Companion(null);
    /**
     * Length of the closing stretch of an interval in which apparent temperature and clouds move
     * toward the next interval; for a 60-minute interval they start changing at minute 20.
     */
    private static final float TAIL_TRANSITION_TIME_MINUTES = 40.0F;
    /**
     * Created lazily by getDebugWeather or set by setDebugWeather; its onChange carries
     * onDebugWeatherChange.
     */
    private MomentWeatherData _debugWeather;
    /**
     * Set first thing in dispose; invalidate and several posted tasks check it, so work queued
     * before disposal does nothing.
     */
    boolean isDisposed;
    private boolean isEnabled;
    /**
     * False after invalidate; apply rebuilds only while it is false.
     */
    private boolean isValid;
    /**
     * Compared against the interval found on each live tick; dispose clears it.
     */
    WeatherInterval lastLiveNowcastingInterval;
    final MomentModel momentModel;
    private final EventListener<Event> onDebugWeatherChange;
    private final EventListener<Event> onWeatherManagerChange;
    private final EventListener<Event> onLocationChange;
    private final EventListener<Event> onMomentChange;
    private final EventListener<Event> onLiveTick;
    /**
     * Home location only: a copy of the live weather taken before the user overrides are applied,
     * so it holds the provider's view.
     */
    private MomentWeatherData providerWeather;
    /**
     * The output that every update path writes into; it is passed in by the caller and reset at
     * the end of validate.
     */
    private MomentWeatherData weather;
    /**
     * Location-thread copy of the weather manager's user cache, refreshed by postUserWeather and
     * reset on a live tick once expired.
     */
    final WeatherCache userWeather;
    /**
     * -1 until set; a change only triggers a rebuild through invalidate.
     */
    private int limitedDaysCount;

    public MomentWeatherController(MomentModel momentModel, MomentWeatherData momentWeatherData) {
        this.momentModel = momentModel;
        this.weather = momentWeatherData;
        this.userWeather = new WeatherCache();
        this.limitedDaysCount = -1;

        onDebugWeatherChange = new DebugWeatherChangeListener(this);
        onWeatherManagerChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MomentWeatherController.this.postUserWeather();
            }
        };
        onLocationChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MomentWeatherController.this.invalidate();
            }
        };
        onMomentChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                if (MomentWeatherController.this.isDisposed) {
                    ErrorReporter.instance.report(new IllegalStateException("MomentWeatherController already disposed"));
                    return;
                }
                // Flags the moment as changed as well, since invalidate alone requests only the
                // weather delta.
                MomentWeatherController.this.momentModel.requestDelta().moment = true;
                MomentWeatherController.this.invalidate();
            }
        };
        this.onLiveTick = new LiveTickListener(this);
    }

    public static final void access$setDisposed$p(MomentWeatherController controller, boolean isDisposed) {
        controller.isDisposed = isDisposed;
    }

    public static final void access$setLastLiveNowcastingInterval$p(MomentWeatherController controller, WeatherInterval weatherInterval) {
        controller.lastLiveNowcastingInterval = weatherInterval;
    }

    /**
     * Overlays each debug value that is set on top of the built weather; validate calls it after
     * updateWeather, so debug values win. Unset debug fields leave the built values alone, and
     * overcast can only be turned on here, not off.
     */
    private final void debugOverrideWeather() {
        MomentWeatherData debugWeather = _debugWeather;
        if (debugWeather != null) {
            if (debugWeather.overcast) {
                weather.overcast = true;
            }
            if (debugWeather.temperature.hasValue()) {
                weather.temperature.assign(debugWeather.temperature);
            }
            if (debugWeather.conditions.clouds.getValue() != null) {
                weather.conditions.clouds.setFrom(debugWeather.conditions.clouds);
            }
            if (debugWeather.conditions.precipitation.hasValue()) {
                weather.conditions.precipitation.copyFrom(debugWeather.conditions.precipitation);
                weather.apparentTemp.clearValue();
            }
            if (debugWeather.conditions.thunderstorm.hasValue()) {
                weather.conditions.thunderstorm.setFrom(debugWeather.conditions.thunderstorm);
                weather.conditions.description.setValue("Thunderstorm");
                // A debug thunderstorm that is present also forces overcast clouds; one that has a
                // value but is absent only changes the thunderstorm and the description.
                if (debugWeather.conditions.thunderstorm.getHave()) {
                    weather.conditions.clouds.setValue("overcast");
                }
            }
            if (debugWeather.wind.speed.hasValue()) {
                weather.wind.speed.assign(debugWeather.wind.speed);
                Wind wind = weather.wind;
                // Speed, its calm flag and gusts are copied together whenever a debug speed is
                // set.
                wind.speed.calm = debugWeather.wind.speed.calm;
                wind.gusts.assign(debugWeather.wind.gusts);
            }
            if (debugWeather.wind.direction.hasValue()) {
                weather.wind.direction.assign(debugWeather.wind.direction);
                weather.wind.direction.setFloatValue(debugWeather.wind.direction.getFloatValue());
            }
            if (debugWeather.apparentTemp.hasValue()) {
                weather.apparentTemp.copyFromFloat(debugWeather.apparentTemp);
            }
            if (debugWeather.humidity.hasValue()) {
                weather.humidity.assign(debugWeather.humidity);
            }
        }
    }

    /**
     * Records where the live state came from: the current weather's error, loaded and expired
     * flags and update time, labelled current, even when the values themselves later come from a
     * forecast interval.
     */
    private final void fillOriginal(CurrentWeather currentWeather) {
        WeatherState state = weather.state;
        state.message = "current";
        state.error = currentWeather.weather.getError();
        state.loaded = currentWeather.have();
        state.expired = currentWeather.isExpired();
        state.timestamp = currentWeather.getUpdateTime();
    }

    /**
     * Returns the forecast interval containing now when the current nowcasting weather is stale
     * enough to replace, or null. Current weather younger than 15 minutes, or a forecast from a
     * provider other than foreca, gives null. Past that, the interval is used when current weather
     * is at least an hour old or the interval is 30 minutes or shorter: at an age of 20 minutes a
     * 60-minute interval gives null and a 30-minute one is returned; at 70 minutes either is
     * returned.
     */
    final WeatherInterval findLiveNowcastingInterval() {
        LocationWeather locationWeather = momentModel.location.weather;
        CurrentWeather currentWeather = locationWeather.current;
        long now = TimeUtils.now();
        long currentAge = now - currentWeather.getUpdateTime();
        if (Intrinsics.areEqual(MAIN_ACTIVITY_MOMENT_MODEL_NAME, momentModel.getName())) {
            // Age logged in whole minutes.
            AppLog.debug("live-nowcasting, current.min=" + (currentAge / 60000L));
        }
        if (currentAge >= NOWCASTING_EXPIRATION_AGE_MS) {
            ForecastWeather forecastWeather = locationWeather.forecast;
            if (!Intrinsics.areEqual(forecastWeather.getLastResponseProviderId(), "foreca")) {
                return null;
            }
            WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(now);
            if (interval == null) {
                return null;
            }
            long intervalLength = interval.getEndTime() - interval.getStartTime();
            if (currentAge >= 3600000 || intervalLength <= 1800000) {
                return interval;
            }
            return null;
        }
        return null;
    }

    /**
     * Rebuilds the live weather first, so the blend starts from current, nowcasting or
     * user-overridden values rather than from what weather held before.
     */
    private final void interpolateBetweenCurrentAndForecast(float ratio, WeatherInterval weatherInterval, long durationMinutes) {
        updateLiveWeather();
        interpolateWeather(ratio, weather, weatherInterval.getWeather(), durationMinutes);
    }

    /**
     * Moves target toward next by ratio. Temperature, wind, pressure and humidity follow ratio
     * directly, while apparent temperature and clouds use tailRatio, which only rises during the
     * last 40 minutes.
     */
    private final void interpolateWeather(float ratio, MomentWeatherData target, MomentWeatherData next, long durationMinutes) {
        target.temperature.interpolate(next.temperature, ratio);
        Wind wind = target.wind;
        Wind nextWind = next.wind;
        wind.speed.interpolate(nextWind.speed, ratio);
        wind.gusts.interpolate(nextWind.gusts, ratio);
        wind.direction.interpolate(nextWind.direction, ratio);
        target.pressure.interpolate(next.pressure, ratio);
        target.humidity.interpolate(next.humidity, ratio);
        // Apparent temperature and clouds change only during the last minutes of the interval
        float tailRatio = ((long) (ratio * ((float) durationMinutes)) - (((float) durationMinutes) - TAIL_TRANSITION_TIME_MINUTES)) / TAIL_TRANSITION_TIME_MINUTES;
        // Elapsed minutes are truncated before the subtraction. Ratio 0.5 of 60 minutes gives (30
        // - 20) / 40 = 0.25; ratio 0.2 gives (12 - 20) / 40 = -0.2, so nothing changes; ratio 1
        // gives 1. For intervals shorter than 40 minutes the value starts above zero: 30 minutes
        // at ratio 0 gives 0.25.
        if (tailRatio > 1) {
            tailRatio = 1.0F;
        }
        if (tailRatio >= 0.0f) {
            target.apparentTemp.interpolateValue(next.apparentTemp, tailRatio);
            StringDataEntity clouds = target.conditions.clouds;
            StringDataEntity nextClouds = next.conditions.clouds;
            // When the cloud kinds differ, the next clouds go into upperClouds and the conditions'
            // intensity is set to tailRatio; matching clouds need no blend.
            if (!StringUtil.areEqual(clouds.getValue(), nextClouds.getValue())) {
                target.conditions.setIntensity(tailRatio);
                target.conditions.upperClouds.setFrom(nextClouds);
            }
        }
    }

    /**
     * Applies each user value that is set over the provider-built live conditions and marks it
     * with source user. A user cloud value also sets intensity to 0, replacing any tailRatio
     * intensity that interpolateWeather set.
     */
    final void overrideLiveWeatherFromUser() {
        WeatherConditions weatherConditions = weather.conditions;
        // Taken before any override, so the precipitation branch can tell whether the user's
        // report starts or stops precipitation.
        boolean wasPrecipitating = weatherConditions.precipitation.isPrecipitating();
        WeatherConditions userConditions = userWeather.cache.conditions;
        StringDataEntity userClouds = userConditions.clouds;
        UntranslatedText userDescription = userConditions.description;
        HaveRateValue userThunderstorm = userConditions.thunderstorm;
        if (userClouds.hasValue()) {
            weatherConditions.clouds.setValue(userClouds.getValue());
            weatherConditions.setIntensity(0.0F);
            weatherConditions.clouds.source = "user";
        }
        if (userDescription.hasValue()) {
            weatherConditions.description.copyFrom(userDescription);
            weatherConditions.description.source = "user";
        }
        if (userThunderstorm.hasValue()) {
            weatherConditions.thunderstorm.setFrom(userThunderstorm);
            weatherConditions.thunderstorm.source = "user";
        }
        Precipitation userPrecipitation = userConditions.precipitation;
        if (userPrecipitation.hasValue()) {
            // A flip in precipitation rewrites the description, replacing any user description
            // copied above: starting gives Rain, stopping gives Overcast, and no flip leaves it as
            // it is.
            if (userPrecipitation.isPrecipitating() && !wasPrecipitating) {
                weatherConditions.description.setValue("Rain");
            } else if (!userPrecipitation.isPrecipitating() && wasPrecipitating) {
                weatherConditions.description.setValue("Overcast");
            }
            weatherConditions.precipitation.copyFrom(userPrecipitation);
            // When it was dry and the user gives no intensity, regular is filled in.
            if (!wasPrecipitating && userPrecipitation.intensity == null) {
                weatherConditions.precipitation.intensity = "regular";
            }
            weatherConditions.precipitation.source = "user";
        }
    }

    /**
     * Ignores an expired shared user cache. Otherwise it fills a new WeatherCache from the shared
     * one and posts it to the location's thread, so the posted task works on its own instance;
     * there it replaces userWeather and invalidates, unless the controller was disposed in the
     * meantime.
     */
    private final void postUserWeather() {
        WeatherCache userCache = WeatherManager.Companion.getInstance().userCache;
        if (userCache.isExpired()) {
            return;
        }
        final WeatherCache userCacheCopy = new WeatherCache();
        userCacheCopy.copyFrom(userCache);
        momentModel.location.getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (MomentWeatherController.this.isDisposed) {
                    return Unit.INSTANCE;
                }
                MomentWeatherController.this.userWeather.copyFrom(userCacheCopy);
                MomentWeatherController.this.invalidate();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Live weather taken straight from current weather, including its expired flag, so expired
     * current weather is still shown when no forecast interval covers now.
     */
    private final void reflectCurrent() {
        CurrentWeather currentWeather = momentModel.location.weather.current;
        weather.copyFrom(currentWeather.weather);
        weather.setExpired(currentWeather.isExpired());
        weather.source = "current";
        weather.providerId = currentWeather.getLastResponseProviderId();
        weather.link = currentWeather.getWeatherLink();
    }

    /**
     * Fills weather from the interval covering time, then blends toward the following interval if
     * there is one. The update time is the interval's offsetMs, falling back to the forecast's
     * long-term update time with a report when it is NaN; a missing source is reported but still
     * copied. Example: a 60-minute interval starting at 12:00 and read at 12:15 gives ratio 0.25
     * and duration 60, so temperature, wind, pressure and humidity move a quarter of the way,
     * while tailRatio is (15 - 20) / 40, below zero, so the clouds stay.
     */
    private final void reflectForecast(long time, WeatherInterval weatherInterval) {
        ForecastWeather forecastWeather = momentModel.location.weather.forecast;
        RsError rsError = forecastWeather.error;
        if (rsError != null) {
            weather.setError(rsError);
        }
        weather.copyFrom(weatherInterval.getWeather());
        weather.reset();
        // A forecast interval is never shown as expired.
        weather.setExpired(false);
        long updateTime = weatherInterval.offsetMs;
        if (TimeUtils.isNaN(updateTime)) {
            ErrorReporter.instance.report(new IllegalStateException("updateTime missing"));
            updateTime = forecastWeather.getLongtermUpdateTime();
        }
        weather.updateTime.longValue = updateTime;
        if (weatherInterval.source == null) {
            ErrorReporter.instance.report(new IllegalStateException("requestId missing"));
        }
        weather.source = weatherInterval.source;
        weather.providerId = forecastWeather.getLastResponseProviderId();
        weather.link = forecastWeather.getWeatherLink();
        WeatherInterval nextInterval = weatherInterval.next;
        if (nextInterval != null) {
            long intervalLength = weatherInterval.getEndTime() - weatherInterval.getStartTime();
            double duration = (double) intervalLength;
            double minuteMs = 60000.0d;
            Double.isNaN(duration);
            Double.isNaN(minuteMs);
            float passedRatio = ((float) (time - weatherInterval.getStartTime())) / ((float) intervalLength);
            MomentWeatherData nextWeather = nextInterval.getWeather();
            interpolateWeather(passedRatio, weather, nextWeather, (long) (duration / minuteMs));
        }
    }

    /**
     * Used for a live moment whose nowcasting is stale, both from the live path and from the live
     * tick: the state comes from current weather and the values from the interval at now.
     */
    final void reflectLiveNowcasting(WeatherInterval weatherInterval) {
        fillOriginal(momentModel.location.weather.current);
        reflectForecast(TimeUtils.now(), weatherInterval);
    }

    /**
     * Decides on the calling thread whether this moment is live with foreca-nowcasting current
     * weather, then, on the app thread, attaches onLiveTick to the location manager's live timer
     * or detaches it to match. The has check stops the listener from being added twice or removed
     * when absent; a missing live timer throws.
     */
    private final void updateLiveTimer() {
        String lastResponseProviderId = momentModel.location.weather.current.getLastResponseProviderId();
        final boolean isLiveNowcasting = momentModel.getMoment().isLive() && Intrinsics.areEqual("foreca-nowcasting", lastResponseProviderId);
        App.getInstance().threadController.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (MomentWeatherController.this.isDisposed) {
                    return Unit.INSTANCE;
                }
                Timer liveTimer = MomentWeatherController.this.momentModel.location.getLocationManager().getLiveTimer();
                if (liveTimer == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                if (isLiveNowcasting == liveTimer.getOnTick().has(MomentWeatherController.this.onLiveTick)) {
                    return Unit.INSTANCE;
                }
                if (isLiveNowcasting) {
                    liveTimer.getOnTick().add(MomentWeatherController.this.onLiveTick);
                } else {
                    liveTimer.getOnTick().remove(MomentWeatherController.this.onLiveTick);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Order matters: providerWeather is copied after the provider build and before the user
     * override, so for the home location it keeps the values without user input. Other locations
     * never use user weather and leave providerWeather untouched.
     */
    private final void updateLiveWeather() {
        updateLiveWeatherFromProviders();
        if (momentModel.location.isHome()) {
            MomentWeatherData momentWeatherData = providerWeather;
            if (momentWeatherData == null) {
                momentWeatherData = new MomentWeatherData();
                providerWeather = momentWeatherData;
            }
            momentWeatherData.copyFrom(weather);
            if (!userWeather.isExpired()) {
                overrideLiveWeatherFromUser();
            }
        }
    }

    /**
     * Used when current weather is expired. With no interval covering now, the expired current
     * weather is shown anyway; otherwise the state comes from current weather and the values from
     * the interval.
     */
    private final void updateLiveWeatherFromForecast() {
        long now = TimeUtils.now();
        LocationWeather locationWeather = momentModel.location.weather;
        CurrentWeather currentWeather = locationWeather.current;
        WeatherInterval interval = locationWeather.forecast.findForecastIntervalForGmt(now);
        if (interval == null) {
            reflectCurrent();
            return;
        }
        fillOriginal(currentWeather);
        reflectForecast(now, interval);
    }

    /**
     * Chooses the live source: expired current weather goes to the forecast, non-nowcasting
     * current weather is used as it is, and fresh foreca-nowcasting current weather is replaced by
     * a forecast interval only when findLiveNowcastingInterval returns one.
     */
    private final void updateLiveWeatherFromProviders() {
        CurrentWeather currentWeather = momentModel.location.weather.current;
        if (currentWeather.isExpired()) {
            updateLiveWeatherFromForecast();
        } else if (!Intrinsics.areEqual("foreca-nowcasting", currentWeather.getLastResponseProviderId())) {
            reflectCurrent();
        } else {
            WeatherInterval nowcastingInterval = findLiveNowcastingInterval();
            if (nowcastingInterval == null) {
                reflectCurrent();
            } else {
                reflectLiveNowcasting(nowcastingInterval);
            }
        }
    }

    /**
     * Picks a source by how far the moment lies from now. Live moments take the live path. Past
     * moments within half an hour show current weather, and older ones are cleared. Future moments
     * under half an hour ahead blend live weather toward the covering forecast interval. Later
     * ones use that interval, fall back to live weather before the first interval, and are cleared
     * when there is no forecast data or no covering interval.
     */
    private final void updateWeather() {
        this.weather.state.reset();
        if (momentModel.getMoment().isLive()) {
            updateLiveWeather();
            return;
        }
        LocationWeather locationWeather = momentModel.location.weather;
        long momentTime = momentModel.getMoment().getTimeMs();
        long now = TimeUtils.now();
        // hours is negative for past moments: 15 minutes ago gives -0.25.
        float seconds = ((float) (momentTime - now)) / 1000;
        float minutes = seconds / 60.0F;
        float hours = minutes / 60.0F;
        boolean isBeforeForecast = false;
        if (hours <= 0) {
            if (Math.abs(hours) < 0.5F) {
                reflectCurrent();
                return;
            } else {
                this.weather.clear();
                return;
            }
        }
        ForecastWeather forecastWeather = locationWeather.forecast;
        WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(momentTime);
        // Reached only for 0 < hours < 0.5.
        if (Math.abs(hours) < 0.5F) {
            if (interval == null) {
                updateLiveWeather();
                return;
            }
            boolean isForeca = Intrinsics.areEqual("foreca", forecastWeather.getLastResponseProviderId());
            float nowAsFloat = (float) now;
            long rangeStart = (long) (nowAsFloat + (0.0f * 60.0F * 60.0F * 1000.0f));
            long rangeEnd = (long) (nowAsFloat + (0.5f * 60.0f * 60.0f * 1000.0f));
            if (isForeca) {
                if (hours > 0.5d) {
                    reflectForecast(momentTime, interval);
                    return;
                }
                rangeEnd = (long) (nowAsFloat + 1.8E06F);
            } else {
                if (hours < 0.0f) {
                    updateLiveWeather();
                    return;
                }
                now = rangeStart;
            }
            // The blend spans 30 minutes from now. A moment 15 minutes ahead gives a ratio near
            // 0.5 and a duration of 30, so tailRatio is about (15 - (30 - 40)) / 40 = 0.625 and
            // the clouds already shift.
            long rangeLength = rangeEnd - now;
            double rangeLengthMs = (double) rangeLength;
            double minuteMs = 60000.0;
            Double.isNaN(rangeLengthMs);
            Double.isNaN(minuteMs);
            interpolateBetweenCurrentAndForecast(((float) (momentTime - now)) / ((float) rangeLength), interval, (long) (rangeLengthMs / minuteMs));
            return;
        }
        // Moment more than half an hour ahead.
        WeatherInterval firstInterval = null;
        if (!forecastWeather.getForecastIntervals().isEmpty()) {
            firstInterval = forecastWeather.getForecastIntervals().get(0);
        }
        // A moment earlier than the first interval, with no interval covering it, falls back to
        // live weather.
        if (interval == null && firstInterval != null && momentTime < firstInterval.getStartTime()) {
            isBeforeForecast = true;
        }
        if (isBeforeForecast) {
            updateLiveWeather();
        } else if (!forecastWeather.have()) {
            this.weather.clear();
        } else if (interval == null) {
            this.weather.clear();
        } else {
            reflectForecast(momentTime, interval);
        }
    }

    /**
     * The timer is first matched to the moment, then the weather is built, debug values are laid
     * on top, and weather.reset() runs last, after all writes.
     */
    private final void validate() {
        updateLiveTimer();
        updateWeather();
        debugOverrideWeather();
        this.weather.reset();
    }

    /**
     * Public entry point for a rebuild. Repeated calls while valid do nothing, so any number of
     * invalidations costs one rebuild.
     */
    public final void apply() {
        if (this.isValid) {
            return;
        }
        validate();
        this.isValid = true;
    }

    /**
     * isDisposed is set before anything else, so tasks already posted by postUserWeather,
     * updateLiveTimer or the live tick stop early. setEnabled(false) detaches the listeners. The
     * timer detach is posted to the app thread, where updateLiveTimer also changes the timer, and
     * it runs without the disposed check.
     */
    public final void dispose() {
        this.isDisposed = true;
        setEnabled(false);
        MomentWeatherData momentWeatherData = this._debugWeather;
        if (momentWeatherData != null) {
            momentWeatherData.onChange.remove(this.onDebugWeatherChange);
            this._debugWeather = null;
        }
        App.getInstance().threadController.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Timer liveTimer = MomentWeatherController.this.momentModel.location.getLocationManager().getLiveTimer();
                if (liveTimer == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                if (liveTimer.getOnTick().has(MomentWeatherController.this.onLiveTick)) {
                    liveTimer.getOnTick().remove(MomentWeatherController.this.onLiveTick);
                }
                return Unit.INSTANCE;
            }
        });
        this.lastLiveNowcastingInterval = null;
    }

    /**
     * Creating the debug data on first access also subscribes to it, so later edits invalidate the
     * weather.
     */
    public final MomentWeatherData getDebugWeather() {
        MomentWeatherData momentWeatherData = this._debugWeather;
        if (momentWeatherData == null) {
            momentWeatherData = new MomentWeatherData();
            momentWeatherData.onChange.add(this.onDebugWeatherChange);
            this._debugWeather = momentWeatherData;
        }
        return momentWeatherData;
    }

    public final int getLimitedDaysCount() {
        return this.limitedDaysCount;
    }

    public final MomentWeatherData getProviderWeather() {
        return this.providerWeather;
    }

    /**
     * Only marks the weather stale and requests a weather delta; the rebuild waits for apply. Must
     * run on the location's thread; after dispose it reports and does nothing.
     */
    public final void invalidate() {
        if (this.isDisposed) {
            ErrorReporter.instance.report(new IllegalStateException("MomentWeatherController already disposed"));
            return;
        }
        this.momentModel.location.getThreadController().checkThread();
        this.isValid = false;
        this.momentModel.requestDelta().weather = true;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * Subscribes to changes of the new data and invalidates at once; passing null turns the debug
     * overlay off at the next apply.
     */
    public final void setDebugWeather(MomentWeatherData momentWeatherData) {
        this._debugWeather = momentWeatherData;
        if (momentWeatherData != null) {
            Signal<Event> onChange = momentWeatherData.onChange;
            if (onChange != null) {
                onChange.add(this.onDebugWeatherChange);
            }
        }
        invalidate();
    }

    /**
     * Switching on subscribes to location and moment changes here and, on the app thread, to
     * weather manager changes, then fetches user weather once and invalidates. Switching off
     * detaches all three. A repeated value does nothing, and the posted enable step skips
     * subscribing once the controller is disposed.
     */
    public final void setEnabled(final boolean enabled) {
        if (this.isEnabled == enabled) {
            return;
        }
        this.isEnabled = enabled;
        App.getInstance().threadController.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!enabled) {
                    WeatherManager.Companion.getInstance().changeEvent.remove(MomentWeatherController.this.onWeatherManagerChange);
                } else if (MomentWeatherController.this.isDisposed) {
                } else {
                    WeatherManager.Companion.getInstance().changeEvent.add(MomentWeatherController.this.onWeatherManagerChange);
                    MomentWeatherController.this.postUserWeather();
                }
                return Unit.INSTANCE;
            }
        });
        if (!enabled) {
            this.momentModel.location.onChange.remove(this.onLocationChange);
            this.momentModel.getMoment().onChange.removeListener(this.onMomentChange);
            return;
        }
        this.momentModel.location.onChange.add(this.onLocationChange);
        this.momentModel.getMoment().onChange.add(this.onMomentChange);
        invalidate();
    }

    /**
     * An unchanged count does nothing; a change triggers a rebuild through a task posted to the
     * location's thread.
     */
    public final void setLimitedDaysCount(int count) {
        if (this.limitedDaysCount == count) {
            return;
        }
        this.limitedDaysCount = count;
        this.momentModel.location.getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                MomentWeatherController.this.invalidate();
                return Unit.INSTANCE;
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * An edit of the debug weather rebuilds the moment's weather.
     */
    static final class DebugWeatherChangeListener implements EventListener<Event> {
        private final MomentWeatherController controller;

        DebugWeatherChangeListener(MomentWeatherController controller) {
            this.controller = controller;
        }

        @Override
        public void onEvent(Event e) {
            controller.invalidate();
        }
    }

    /**
     * The live timer's tick: the nowcasting and user-weather check runs on the location's thread.
     */
    static final class LiveTickListener implements EventListener<Event> {
        final MomentWeatherController controller;

        LiveTickListener(MomentWeatherController controller) {
            this.controller = controller;
        }

        @Override
        public void onEvent(Event e) {
            // Each tick posts a new check, so the check itself always runs on the location's
            // thread.
            controller.momentModel.location.getThreadController().post(new LiveTickCheck(this));
        }
    }

    /**
     * One live-tick check, run on the location's thread. It acts only for a live moment with
     * foreca-nowcasting current weather. It writes a newly found nowcasting interval into the
     * weather directly, rebuilds through invalidate and apply once observed user weather has
     * expired, and for the home location reapplies the user overrides on every tick.
     */
    static final class LiveTickCheck extends Lambda implements Function0 {
        final LiveTickListener tick;

        @Override
        public Object invoke() {
            doInvoke();
            return Unit.INSTANCE;
        }

        public final void doInvoke() {
            boolean isLiveNowcasting = false;
            if (tick.controller.isDisposed) {
                return;
            }
            String lastResponseProviderId = tick.controller.momentModel.location.weather.current.getLastResponseProviderId();
            if (tick.controller.momentModel.getMoment().isLive() && Intrinsics.areEqual("foreca-nowcasting", lastResponseProviderId)) {
                isLiveNowcasting = true;
            }
            if (!isLiveNowcasting) {
                return;
            }
            WeatherInterval nowcastingInterval = tick.controller.findLiveNowcastingInterval();
            // A null result leaves the weather as it is, and the same interval as last time is not
            // reflected again.
            if (!Intrinsics.areEqual(tick.controller.lastLiveNowcastingInterval, nowcastingInterval) && nowcastingInterval != null) {
                tick.controller.reflectLiveNowcasting(nowcastingInterval);
            }
            // A userWeather with a NaN observedTime is skipped. One with a set observedTime that
            // has expired is reset, and the weather is rebuilt at once by invalidate followed by
            // apply.
            if (!TimeUtils.isNaN(tick.controller.userWeather.observedTime) && tick.controller.userWeather.isExpired()) {
                tick.controller.userWeather.reset();
                tick.controller.invalidate();
                tick.controller.apply();
            }
            // Runs on every tick, so user values stay on top of whatever this tick wrote.
            if (tick.controller.momentModel.location.isHome() && !tick.controller.userWeather.isExpired()) {
                tick.controller.overrideLiveWeatherFromUser();
            }
        }

        LiveTickCheck(LiveTickListener tick) {
            // Arity 0, matching Function0.
            super(0);
            this.tick = tick;
        }
    }
}
