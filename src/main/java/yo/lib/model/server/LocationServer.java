/*
 * Builds location search URLs for the location server through one shared instance.
 */
package yo.lib.model.server;

import android.net.Uri;

import app.weather.shared.model.main.YoModel;

/** The location server's search requests. */
public class LocationServer {
    private static final LocationServer instance = new LocationServer();

    public static LocationServer geti() {
        return instance;
    }

    /**
     * The URL of a search on the server: mode "search" gives the organizer's suggestions,
     * "full_search" the search screen's matches, at most max of them. Null without a server.
     */
    public String composeLocationSearchUrl(String serverUrl, String query, String language, int max, String mode) {
        if (serverUrl == null) return null;
        // The query is percent-encoded by Uri.encode; mode and max go in as given, and the common
        // parameters from YoModel are appended last.
        StringBuilder b = new StringBuilder(serverUrl).append("/location?request=").append(mode)
                .append("&query=").append(Uri.encode(query)).append("&max=").append(max);
        // The lang parameter is left out when language is null.
        if (language != null) b.append("&lang=").append(language);
        return b.append(YoModel.appendUrlCommon()).toString();
    }
}
