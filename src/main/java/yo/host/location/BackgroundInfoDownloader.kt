/*
 * An InfoDownloader that marks every request it sends as a background one, whatever state the app
 * is in.
 */
package yo.host.location

import yo.lib.model.location.LocationManager

/** The downloader of geo-location infos while the app is in the background and remote location is off. */
class BackgroundInfoDownloader(monitor: GoogleGeoLocationMonitor, locationManager: LocationManager) :
    InfoDownloader(monitor, locationManager) {
    override val isBackgroundRequest: Boolean
        get() = true
}
