/*
 * A task that asks for the notification service when the ongoing notification is enabled, then
 * finishes at once without waiting for the service.
 */
package yo.host.services;

import rs.lib.mp.task.Task2;
import yo.host.App;

/** Starts the services the app keeps running: the ongoing notification when it is enabled. */
public class ServicesStartTask extends Task2 {
    private final ServiceManager manager;

    public ServicesStartTask(ServiceManager manager) {
        this.manager = manager;
    }

    @Override
    protected void doStart() {
        if (App.geti().isOngoingNotificationEnabled()) manager.startNotificationService();
        done();
    }
}
