/*
 * Delivers device location fixes through locationSignal, from the Play services fused provider
 * when the availability check passes and from the platform LocationManager otherwise. That choice
 * is made once, lazily, and every method follows it. startMonitoring and stopMonitoring bracket
 * one subscription. High-accuracy requests are counted, so only the first request and the last
 * release resubscribe with a new interval and priority. Every fix, whether from updates or from a
 * one-shot AndroidLocationRequestTask, passes through onLocation. Subscription failures are posted
 * to errorSignal instead of thrown, and are dropped if monitoring has stopped by then.
 */
package lib.android.platform.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import app.core.AppLog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import rs.lib.mp.RsError
import rs.lib.mp.Threads
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.RsLocale

/**
 * The device's location fixes: Play services' fused provider when it is available, else Android's
 * own LocationManager; no permission or no provider ends in errorSignal, never in a crash.
 */
class AndroidLocationMonitor(private val context: Context) {
    /** Each new fix, after [location] is set to it. */
    @JvmField
    val locationSignal = Signal<Location>()
    /** Fixes that cannot be had: no permission, no location provider. */
    @JvmField
    val errorSignal = Signal<RsError>()
    /** The most recent fix, null until one is known. */
    var location: Location? = null
        private set
    var isRunning = false
        private set

    /** Whether Play services can give fixes here; checked once, any failure of the check counts as no. */
    val isGooglePlayServicesAvailable: Boolean by lazy {
        try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: RuntimeException) {
            AppLog.warning("AndroidLocationMonitor, Play services check failed: $e")
            false
        }
    }

    /**
     * Counts outstanding requestHighAccuracy calls; an unmatched release is refused, so the count
     * never goes below 0.
     */
    private var highAccuracyRequestCount = 0
    /**
     * Null exactly when Play services is unavailable; every method branches on this to choose the
     * LocationManager path.
     */
    private val fusedClient: FusedLocationProviderClient? by lazy {
        if (isGooglePlayServicesAvailable) LocationServices.getFusedLocationProviderClient(context) else null
    }
    /**
     * If this is null, reads give no fix, subscribing reports locationUnavailable and removal does
     * nothing.
     */
    private val systemLocationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    private val fusedCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a batch is forwarded.
            result.lastLocation?.let { onLocation(it) }
        }
    }

    /**
     * The provider callbacks are empty, so a provider being switched off raises no error here.
     */
    private val systemListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            onLocation(location)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    val isHighAccuracy: Boolean
        get() = highAccuracyRequestCount > 0

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun requestHighAccuracy() {
        // Only the step from 0 to 1 resubscribes: three requests cause one restart, and none
        // happens while monitoring is stopped.
        highAccuracyRequestCount++
        if (highAccuracyRequestCount == 1) restartUpdates()
    }

    fun releaseHighAccuracy() {
        if (highAccuracyRequestCount == 0) {
            AppLog.warning("AndroidLocationMonitor.releaseHighAccuracy(), nothing to release")
            return
        }
        // Only the last release, from 1 to 0, goes back to the 10-minute balanced subscription.
        highAccuracyRequestCount--
        if (highAccuracyRequestCount == 0) restartUpdates()
    }

    fun startMonitoring() {
        // A second start adds no second subscription, and a stop without a start does nothing.
        if (isRunning) return
        isRunning = true
        if (!silent) AppLog.info("AndroidLocationMonitor.startMonitoring(), playServices=$isGooglePlayServicesAvailable, highAccuracy=$isHighAccuracy")
        requestUpdates()
    }

    fun stopMonitoring() {
        if (!isRunning) return
        isRunning = false
        removeUpdates()
    }

    /**
     * A one-shot request for the last known fix, or null when the app may not read the location.
     */
    fun createLocationRequestTask(): AndroidLocationRequestTask? {
        // Callers get null rather than a task that is bound to fail; a permission revoked later is
        // still caught in readLastLocation.
        if (!hasPermission()) {
            AppLog.info("AndroidLocationMonitor.createLocationRequestTask(), no location permission")
            return null
        }
        return AndroidLocationRequestTask(this)
    }

    fun dispose() {
        // Listeners removed here are not restored by a later start; they must be added again.
        stopMonitoring()
        locationSignal.removeAll()
        errorSignal.removeAll()
    }

    /** Reads the last known fix; [callback] gets null when there is none. */
    internal fun readLastLocation(callback: (Location?) -> Unit) {
        val fused = fusedClient
        try {
            if (fused != null) {
                // A failed or cancelled task counts as no fix.
                fused.lastLocation.addOnCompleteListener { task -> callback(if (task.isSuccessful) task.result else null) }
                return
            }
            val manager = systemLocationManager
            // Takes the newest of the enabled providers' last fixes by time, e.g. a 5-minute-old
            // network fix over a 2-hour-old GPS fix; the result is null without a manager or
            // without any fix.
            val last = manager?.getProviders(true)?.mapNotNull { manager.getLastKnownLocation(it) }?.maxByOrNull { it.time }
            Threads.getMpThreadController().post { callback(last) }
        } catch (e: SecurityException) {
            AppLog.warning("AndroidLocationMonitor.readLastLocation(), $e")
            // The callback still comes, with null, so a waiting task can finish.
            Threads.getMpThreadController().post { callback(null) }
        }
    }

    /**
     * location is set before the dispatch, so a listener that reads the monitor sees the new fix.
     */
    internal fun onLocation(value: Location) {
        location = value
        locationSignal.dispatch(value)
    }

    /**
     * A stopped monitor skips this; startMonitoring subscribes with the current accuracy anyway.
     */
    private fun restartUpdates() {
        if (!isRunning) return
        removeUpdates()
        requestUpdates()
    }

    private fun requestUpdates() {
        if (!hasPermission()) {
            postError(RsError("noPermission", RsLocale.get("Location permission is not granted")))
            return
        }
        // The interval is 10,000 ms with high accuracy and 600,000 ms (10 min) otherwise.
        val interval = if (isHighAccuracy) HIGH_ACCURACY_INTERVAL_MS else INTERVAL_MS
        try {
            val fused = fusedClient
            if (fused != null) {
                val priority = if (isHighAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
                val request = LocationRequest.Builder(priority, interval).build()
                // Callbacks run on the main looper, whatever thread subscribed.
                fused.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
                return
            }
            // No Play services: Android's own providers, GPS only when high accuracy is asked for.
            val manager = systemLocationManager
            val wanted = if (isHighAccuracy) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            // Keeps the enabled providers that are also wanted: with GPS off in high-accuracy
            // mode, only network is left, and passive is never used in that mode.
            val providers = manager?.getProviders(true)?.filter { it in wanted }.orEmpty()
            if (manager == null || providers.isEmpty()) {
                postError(RsError("locationUnavailable", RsLocale.get("Location is not available")))
                return
            }
            for (provider in providers) {
                // All providers share one listener, so their fixes interleave; 100 m is the least
                // movement between updates.
                manager.requestLocationUpdates(provider, interval, MIN_DISTANCE_METERS, systemListener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            postError(RsError("noPermission", e, RsLocale.get("Location permission is not granted")))
        }
    }

    private fun removeUpdates() {
        val fused = fusedClient
        // With LocationManager, one call removes the listener from every provider it was
        // registered on.
        if (fused != null) fused.removeLocationUpdates(fusedCallback) else systemLocationManager?.removeUpdates(systemListener)
    }

    /** Errors come later on the main thread, as the platform's answers do, never inside the call that asked. */
    private fun postError(error: RsError) {
        // The error is logged at once and dispatched later; the isRunning check drops errors from
        // a start that was stopped before the post ran.
        if (!silent) AppLog.warning("AndroidLocationMonitor, $error")
        Threads.getMpThreadController().post {
            if (isRunning) errorSignal.dispatch(error)
        }
    }

    companion object {
        /** Keeps the location logs quiet. */
        @JvmField
        var silent = false
        private const val INTERVAL_MS = 10 * 60 * 1000L
        private const val HIGH_ACCURACY_INTERVAL_MS = 10 * 1000L
        private const val MIN_DISTANCE_METERS = 100f
    }
}
