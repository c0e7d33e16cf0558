/*
 * Posts a test rain notification under its own channel with a fixed id.
 */
package yo.notification.rain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import rs.lib.mp.locale.RsLocale;

/** The rain notification; the debug menu posts a test one. */
public class RainNotificationController {
    private static final String CHANNEL_ID = "rain";
    private static final int NOTIFICATION_ID = 3;
    private final Context context;

    public RainNotificationController(Context context) {
        this.context = context;
    }

    public void testRainNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating an existing channel again keeps the
        // user's settings for it, so this is safe to repeat on each post.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, RsLocale.translate("Rain"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id means a repeated test replaces the shown notification instead of adding
        // one.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(RsLocale.translate("Rain soon"))
                .build());
    }
}
