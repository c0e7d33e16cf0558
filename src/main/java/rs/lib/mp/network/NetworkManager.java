/*
 * Asks the system ConnectivityManager through the app context on every isConnected call and caches
 * nothing; the singleton from geti carries only the thread check.
 */
package rs.lib.mp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rs.lib.mp.Threads;
import rs.lib.mp.event.Signal;
import yo.host.App;

/** Whether the device has a network connection. */
public final class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();
    /** Fires when the connection comes or goes. */
    public static final Signal<Object> onChange = new Signal<>();

    private NetworkManager() {
    }

    public static NetworkManager geti() {
        return instance;
    }

    /** Network state is read and announced on the main thread. */
    public void assertThread() {
        // Delegates to the mp thread controller's own assertion.
        Threads.getMpThreadController().assertThread();
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both make isConnected false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
