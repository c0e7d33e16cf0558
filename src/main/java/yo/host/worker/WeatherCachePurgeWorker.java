/*
 * Schedules a daily background job that runs two purge tasks one after another on the app's mp
 * thread while the WorkManager thread waits. schedule enqueues the periodic request under NAME.
 * doWork hands a TaskQueue to the mp thread controller, then blocks on a latch that the queue's
 * finish signal releases.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.weather.cache2.WeatherCachePurgeTask;
import rs.lib.mp.Threads;
import rs.lib.mp.task.TaskQueue;
import yo.lib.model.appdata.PurgeAppdataFilesTask;

/** Once a day, runs WeatherCachePurgeTask over the weather cache, then PurgeAppdataFilesTask. */
public class WeatherCachePurgeWorker extends Worker {
    public static final String NAME = "weatherCachePurge";

    public WeatherCachePurgeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, 1, TimeUnit.DAYS).build();
        // KEEP leaves an already queued request of the same NAME untouched, so calling schedule on
        // every start does not restart the one-day period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        CountDownLatch latch = new CountDownLatch(1);
        Threads.getMpThreadController().post(() -> {
            TaskQueue queue = new TaskQueue();
            queue.add(new WeatherCachePurgeTask(), true, TaskQueue.SUCCESSIVE);
            queue.add(new PurgeAppdataFilesTask(), true, TaskQueue.SUCCESSIVE);
            // Registered before start() so that a queue which finishes at once still counts the
            // latch down.
            queue.onFinishSignal.add(e -> latch.countDown());
            queue.start();
        });
        try {
            // If nothing finishes within five minutes, the latch times out and WorkManager is
            // asked to retry later instead of recording success.
            return latch.await(5, TimeUnit.MINUTES) ? Result.success() : Result.retry();
        } catch (InterruptedException e) {
            return Result.retry();
        }
    }
}
