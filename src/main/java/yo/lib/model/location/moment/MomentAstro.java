/*
 * Keys its cached sun and moon state on the last computed time and position. apply and isNight
 * both go through update, while dispose only stops apply.
 */
package yo.lib.model.location.moment;

import rs.lib.mp.astro.SunMoonState;
import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.geo.EarthPosition;
import yo.lib.model.location.LocationInfo;

/**
 * The sun and the moon over the location at the moment's time. apply() (from MomentModel's
 * validation) and isNight() bring sunMoonState up to date when the moment's GMT time or the
 * location's position changed, so a live moment is followed without listeners.
 */
public final class MomentAstro {
    /** Kept as one object, updated in place; NaN values while the location has no info. */
    public final SunMoonState sunMoonState = new SunMoonState();

    private final MomentModel momentModel;
    /**
     * One calculator is reused for every recompute.
     */
    private final SunPositionCalc calc = new SunPositionCalc();
    private boolean isEnabled;
    private boolean isDisposed;
    private long computedTime;
    private EarthPosition computedPosition;

    public MomentAstro(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    /**
     * After dispose, apply leaves the state as it was, while isNight still updates it.
     */
    public void apply() {
        if (isDisposed) return;
        update();
    }

    /** True when the sun's centre is below the horizon at the moment; false while the location has no info. */
    public boolean isNight() {
        update();
        // With no info, the cleared state has a NaN elevation, and NaN < 0 is false, so the moment
        // is not night.
        return sunMoonState.sunPosition.elevation < 0;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean value) {
        isEnabled = value;
    }

    /** Forces the next apply() to recompute. */
    public void invalidate() {
        // A null position never equals the current one, so the next update recomputes even for the
        // same time.
        computedPosition = null;
    }

    public void dispose() {
        isDisposed = true;
        isEnabled = false;
    }

    private void update() {
        LocationInfo info = momentModel.location.getInfo();
        if (info == null) {
            sunMoonState.clear();
            // Dropping the position makes the first update after the info returns recompute.
            computedPosition = null;
            return;
        }
        EarthPosition position = info.getEarthPosition();
        long time = momentModel.getMoment().getTimeMs();
        // Example: two isNight calls at the same time and an equal position compute only once.
        if (time == computedTime && position.equals(computedPosition)) return;
        // The time is set on calc before computeState reads it.
        calc.setTime(time);
        calc.computeState(position, sunMoonState);
        computedTime = time;
        computedPosition = position;
    }

    @Override
    public String toString() {
        return sunMoonState.toString();
    }
}
