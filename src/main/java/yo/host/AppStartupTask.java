/*
 * Registers two broadcast receivers on the app context when the task starts and forwards each
 * received intent to a program-wide signal. Screen-on goes to ScreenEvents.onScreenOn and
 * connectivity changes go to NetworkManager.onChange. The task finishes right after registering,
 * so it never waits for a broadcast, and listeners of those signals get every later one.
 */
package yo.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import rs.lib.mp.network.NetworkManager;
import rs.lib.mp.screen.ScreenEvents;
import rs.lib.mp.task.Task2;

/** Connects the device's broadcasts to the program: screen on and connectivity changes. */
public class AppStartupTask extends Task2 {
    @Override
    protected void doStart() {
        Context context = App.geti().getContext();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ScreenEvents.onScreenOn.dispatch(intent);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkManager.onChange.dispatch(intent);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        done();
    }
}
