// Stand-in for the ads and monetization policy (ads SDK and billing are not rebuilt): ads are never enabled nor ready, the app is unpaid.
package yo.host.core;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** Whether ads are shown and what the free version limits. */
public class AdsPolicy {
    /** Fires when the policy changes (never). */
    public final Signal<Event> changeSignal = new Signal<>();

    public boolean isEnabled() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isAdsEnabled() {
        return false;
    }

    public boolean isPremium() {
        return false;
    }

    public boolean isFullVersion() {
        return false;
    }

    /** The forecast days the free version shows; -1, no limit. */
    public int getLimitedDaysCount() {
        return -1;
    }
}
