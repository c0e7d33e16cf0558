package rs.lib.mp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import yo.host.App;

/** Whether the device has a network connection. */
public final class NetworkManager {
    private NetworkManager() {
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
