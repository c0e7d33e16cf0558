// Stand-in for the map SDK's factory (play-services-maps is not served): makes the RadarMap stand-in.
package core.radar.map;

import android.app.Activity;

public class MapProvider {
    public RadarMap createMap(Activity activity) {
        return new RadarMap(activity);
    }
}
