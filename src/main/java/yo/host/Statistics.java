/*
 * Logs a named event to analytics with one parameter, the location id.
 */
package yo.host;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Analytics;

/** Counts of the app's notable events, by location. */
public class Statistics {
    public void recordEvent(String locationId, String event) {
        Map<String, String> params = new HashMap<>();
        params.put("locationId", locationId);
        Analytics.logEvent(event, params);
    }
}
