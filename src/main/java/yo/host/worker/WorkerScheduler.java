/*
 * Initializes WorkManager once per process with the app's own configuration instead of a default
 * one. WorkManager.initialize is accepted only before WorkManager has been set up, so start has to
 * come before any getInstance call, such as WeatherCachePurgeWorker.schedule.
 */
package yo.host.worker;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sets WorkManager up for the app's process; the workers run on one executor. */
public class WorkerScheduler {
    public static final WorkerScheduler instance = new WorkerScheduler();
    /**
     * There is a single thread, so workers' doWork calls run one at a time, and a worker blocked
     * on a wait holds back all the others.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** WorkManager's JobScheduler ids, far above JobsController's (1, then 2 and up). */
    public static final int WORK_JOB_ID_MIN = 100_000, WORK_JOB_ID_MAX = 200_000;

    private boolean started;

    public void start(Context context) {
        // A second initialize in the same process would fail; the flag turns later calls into
        // no-ops.
        if (started) return;
        started = true;
        Configuration configuration = new Configuration.Builder()
            .setDefaultProcessName(context.getPackageName())
            .setExecutor(executor)
            .setJobSchedulerJobIdRange(WORK_JOB_ID_MIN, WORK_JOB_ID_MAX)
            .build();
        WorkManager.initialize(context, configuration);
    }
}
