/*
 * A started service that runs the temperature-leap update on the app's later queue and stops
 * itself when the update reports it is done.
 */
package yo.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import yo.host.App;

/** The service for action yo.notification.UPDATE: brings the temperature-leap notification up to date. */
public class NotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) stops the service only if no newer start came in, so overlapping
        // starts each end on their own update.
        App.geti().runLater(() -> App.geti().getTemperatureLeapController().update(() -> stopSelf(startId)));
        // A killed service is not restarted until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
