/*
 * Sets up the app singleton and the platform first, then starts the host load unless autostart is
 * switched off.
 */
package yo.host;

import android.app.Application;

import rs.lib.mp.Platform;
import yo.host.core.HostLoadTask;
import yo.host.core.HostPlatform;

/**
 * The Application that the manifest names: creates the app singleton and starts the host
 * (HostLoadTask). When the host has loaded, the model is marked loaded and the jobs controller
 * starts scheduling. With the system property yo.host.autostart=false (the tests) the host waits
 * for startHost().
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The singleton is created before startHost(), since the finish handler reaches the app
        // through App.geti().
        App.create(this);
        Platform.instance = new HostPlatform();
        // Only the exact string "false" disables autostart; an unset property or any other value
        // starts the host.
        if (!"false".equals(System.getProperty("yo.host.autostart"))) startHost();
    }

    public static HostLoadTask startHost() {
        HostLoadTask task = new HostLoadTask();
        task.onFinishSignal.add(e -> {
            // On a failed load the model stays unloaded and the jobs controller never starts
            // listening.
            if (task.getError() != null) return;
            App.geti().setModelLoaded(true);
            App.geti().getJobsController().startListening();
        });
        task.start();
        return task;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        App.geti().onConfigurationChanged(newConfig);
    }
}
