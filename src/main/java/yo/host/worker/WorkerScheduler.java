package yo.host.worker;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sets WorkManager up for the app's process; the workers run on one executor. */
public class WorkerScheduler {
    public static final WorkerScheduler instance = new WorkerScheduler();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private boolean started;

    public void start(Context context) {
        if (started) return;
        started = true;
        Configuration configuration = new Configuration.Builder()
            .setDefaultProcessName(context.getPackageName())
            .setExecutor(executor)
            .build();
        WorkManager.initialize(context, configuration);
    }
}
