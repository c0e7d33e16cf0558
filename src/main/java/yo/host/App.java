package yo.host;

import android.content.Context;
import android.content.res.AssetManager;

import rs.lib.mp.Threads;
import rs.lib.mp.thread.ThreadController;

/**
 * The app singleton: created once by the Application and reached as App.get(), geti() or
 * getInstance().
 */
public class App {
    private static App instance;

    public final ThreadController mainThread = Threads.getMpThreadController();
    public final ThreadController threadController = mainThread;
    private final Context context;

    protected App(Context context) {
        this.context = context;
    }

    public static App create(Context context) {
        instance = new App(context);
        return instance;
    }

    public static App get() {
        if (instance == null) throw new IllegalStateException("App is not created yet");
        return instance;
    }

    public static App geti() {
        return get();
    }

    public static App getInstance() {
        return get();
    }

    public Context getContext() {
        return context;
    }

    public AssetManager getAssetManager() {
        return context.getAssets();
    }
}
