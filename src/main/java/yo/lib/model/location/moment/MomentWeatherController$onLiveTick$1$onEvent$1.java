package yo.lib.model.location.moment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.weather.cache.WeatherInterval;

import rs.lib.mp.time.TimeUtils;

final class MomentWeatherController$onLiveTick$1$onEvent$1 extends Lambda implements Function0 {
    final MomentWeatherController$onLiveTick$1 tick;

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

    /**
     * Runs on each live timer tick only while the moment is live and current weather comes from
     * nowcasting.
     */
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
        // Reflects a new nowcasting interval only when it differs from the last one; a null
        // interval leaves the weather as it is.
        if (!Intrinsics.areEqual(tick.controller.lastLiveNowcastingInterval, nowcastingInterval) && nowcastingInterval != null) {
            tick.controller.reflectLiveNowcasting(nowcastingInterval);
        }
        // User weather that has expired is cleared once and the moment is rebuilt without it.
        if (!TimeUtils.isNaN(tick.controller.userWeather.observedTime) && tick.controller.userWeather.isExpired()) {
            tick.controller.userWeather.reset();
            tick.controller.invalidate();
            tick.controller.apply();
        }
        if (tick.controller.momentModel.location.isHome() && !tick.controller.userWeather.isExpired()) {
            tick.controller.overrideLiveWeatherFromUser();
        }
    }

    MomentWeatherController$onLiveTick$1$onEvent$1(MomentWeatherController$onLiveTick$1 tick) {
        super(0);
        this.tick = tick;
    }
}
