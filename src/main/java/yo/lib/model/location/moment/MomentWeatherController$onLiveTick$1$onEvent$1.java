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
        if (tick.this$0.isDisposed) {
            return;
        }
        String lastResponseProviderId = tick.this$0.momentModel.location.weather.current.getLastResponseProviderId();
        if (tick.this$0.momentModel.getMoment().isLive() && Intrinsics.areEqual("foreca-nowcasting", lastResponseProviderId)) {
            isLiveNowcasting = true;
        }
        if (!isLiveNowcasting) {
            return;
        }
        WeatherInterval findLiveNowcastingInterval = tick.this$0.findLiveNowcastingInterval();
        // Reflects a new nowcasting interval only when it differs from the last one; a null
        // interval leaves the weather as it is.
        if (!Intrinsics.areEqual(tick.this$0.lastLiveNowcastingInterval, findLiveNowcastingInterval) && findLiveNowcastingInterval != null) {
            tick.this$0.reflectLiveNowcasting(findLiveNowcastingInterval);
        }
        // User weather that has expired is cleared once and the moment is rebuilt without it.
        if (!TimeUtils.isNaN(tick.this$0.userWeather.observedTime) && tick.this$0.userWeather.isExpired()) {
            tick.this$0.userWeather.reset();
            tick.this$0.invalidate();
            tick.this$0.apply();
        }
        if (tick.this$0.momentModel.location.isHome() && !tick.this$0.userWeather.isExpired()) {
            tick.this$0.overrideLiveWeatherFromUser();
        }
    }

    MomentWeatherController$onLiveTick$1$onEvent$1(MomentWeatherController$onLiveTick$1 tick) {
        super(0);
        this.tick = tick;
    }
}
