/*
 * Sends the notification update action as an intent limited to the app's own package, so only a
 * service of this app receives it.
 */
package yo.host.services;

import android.content.Context;
import android.content.Intent;

/** Starts the app's Android services. */
public class ServiceManager {
    public static final String NOTIFICATION_UPDATE = "yo.notification.UPDATE";

    private final Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    /** Asks the notification service to show the ongoing notification. */
    public void startNotificationService() {
        context.startService(new Intent(NOTIFICATION_UPDATE).setPackage(context.getPackageName()));
    }
}
