package yo.host;

import android.app.Application;

/**
 * The Application that the manifest names: creates the app singleton.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        App.create(this);
    }
}
