/*
 * Looks up the title of the app's resolved home location, returning null until the app is ready or
 * the location is known.
 */
package yo.widget.clock.info;

import android.content.Context;

import yo.host.App;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/** The name the clock widget shows: the home location's title, null while it is unknown. */
public class WidgetLocationNames {
    public static String get(Context context) {
        // Returns early so the location manager is not touched before the app is ready.
        if (!App.getInstance().isReady()) return null;
        // getOrNull gives null for an unknown home id, which the next line passes on as null.
        LocationInfo info = LocationInfoCollection.geti().getOrNull(App.getInstance().getLocationManager().resolveHomeId());
        return info == null ? null : info.formatTitle();
    }
}
