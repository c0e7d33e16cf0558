/*
 * An InfoDownloader whose requests count as background ones only when useRemoteConfig is set and
 * the app's background monitor reports the background.
 */
package yo.host.location

import yo.host.App
import yo.lib.model.location.LocationManager

/** The foreground downloader of geo-location infos; it serves background fixes too when remote config says so. */
class LocationInfoDownloader(monitor: GoogleGeoLocationMonitor, locationManager: LocationManager) :
    InfoDownloader(monitor, locationManager) {
    /** Remote config's "remote location": this downloader is used in the background as well. */
    var useRemoteConfig = false

    /**
     * With useRemoteConfig false, every request is a foreground one.
     */
    override val isBackgroundRequest: Boolean
        get() = useRemoteConfig && App.get().backgroundMonitor.isBackground
}
