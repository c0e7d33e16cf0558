/*
 * WorkManager job: schedule() enqueues a one-time request for this class after an optional delay,
 * and WorkManager runs doWork() off the main thread.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import app.core.AppLog;
import yo.lib.model.landscape.LandscapeShowcaseRepository;

/** Checks the landscape showcase's version; only scheduled while the showcase is enabled. */
public class CheckShowcaseVersionWorker extends Worker {
    public CheckShowcaseVersionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        // A zero delay, so the work may run right away.
        schedule(0L, context);
    }

    public static void schedule(long delayMs, Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        // A plain enqueue with no unique name, so each call adds another request.
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.log("CheckShowcaseVersionWorker, showcase enabled=" + LandscapeShowcaseRepository.sIsEnabled);
        // Logs the showcase flag and always reports success, so WorkManager never retries it.
        return Result.success();
    }
}
