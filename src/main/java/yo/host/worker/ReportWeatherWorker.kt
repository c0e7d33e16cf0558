/*
 * Runs one background upload of a user weather report through WorkManager. enqueue packs a
 * WeatherReportRequest into input data and schedules a single unique job that needs a network
 * connection. startWork waits for the app runtime, ends the job as cancelled when the report is
 * older than its allowed age, and otherwise calls send. send turns the input values into string
 * request parameters, adds the server parameters and client id, and posts them from a coroutine
 * whose outcome completes the future through the shared myCompleter.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.ExistingWorkPolicy
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Constraints
import app.weather.service.data.server.YoServer
import app.report.WeatherReportSender
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.core.AppLog
import rs.lib.mp.BuildFlags
import rs.lib.mp.time.TimeUtils
import yo.host.App
import yo.lib.model.location.LocationManager
import androidx.concurrent.futures.CallbackToFutureAdapter

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) :
    ListenableWorker(context, parameters) {
    /**
     * Assigned in startWork before send runs; both the coroutine and its exception handler
     * complete the work through it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>
    /**
     * Coroutine started by send, kept so the cancellation listener can stop an upload in progress.
     */
    private var job: Job? = null

    override fun startWork(): ListenableFuture<Result> {
        AppLog.d("ReportWeatherWorker", "startWork:")
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            App.getInstance().onRuntimeReady {
                myCompleter = completer
                App.getInstance().onRuntimeReady {
                    val requestDataMap = WeatherReportRequest.fromData(inputData)
                    // Age is counted from the report time, e.g. a report made 10 minutes ago gives
                    // 600000 ms and is skipped when maxAgeMs is 300000.
                    val age = TimeUtils.now() - requestDataMap.time
                    if (age > requestDataMap.maxAgeMs) {
                        AppLog.d("ReportWeatherWorker", "skipping work because data is too old - $age ms")
                        completer.setCancelled()
                        return@onRuntimeReady
                    }
                    send(inputData)
                }
            }
        }
        // A cancelled future, whether from the age check or from WorkManager, cancels the pending
        // upload coroutine.
        future.addListener({
            if (future.isCancelled) {
                job?.cancel()
                job = null
            }
            if (future.isDone) {
                AppLog.d("ReportWeatherWorker", "done")
            }
        }, WorkerScheduler.executor)
        return future
    }

    private fun send(data: Data) {
        AppLog.d("ReportWeatherWorker", "send: gmt=${TimeUtils.formatGmt(WeatherReportRequest.fromData(data).time)}")
        // Any exception inside the launched coroutine, including one from WeatherReportSender,
        // becomes a retry result.
        val handler = CoroutineExceptionHandler { _, throwable ->
            AppLog.d("ReportWeatherWorker", "send: error=${throwable}")
            myCompleter.set(Result.retry())
        }
        val parameters = mutableMapOf<String, String>()

        // Convert the input data values into string request parameters
        for (entry in data.keyValueMap.iterator()) {
            // Null values are dropped, and NaN doubles and floats are dropped too.
            val value = entry.value ?: continue
            if (value is Double) {
                if (value.isNaN()) continue
                // Doubles are written as earth coordinates; a value the formatter returns null for
                // throws here, before any request is made.
                parameters[entry.key] =
                    LocationManager.formatEarthCoordinateOrNull(value) ?: throw IllegalStateException("Required value was null.")
                continue
            }
            if (value is Float) {
                if (value.isNaN()) continue
                parameters[entry.key] = value.toString()
                continue
            }
            val key = entry.key
            // utc_observed is sent only as a Long, formatted as GMT with a Z suffix; values of
            // types not handled below are left out.
            if (key == "utc_observed") {
                if (value is Long) {
                    parameters[key] = "${TimeUtils.formatGmt(value)}Z"
                } else {
                    continue
                }
            }
            if (value is Int) {
                parameters[entry.key] = value.toString()
                continue
            }
            if (value is String) {
                parameters[entry.key] = value
                continue
            }
        }

        // Server parameters are copied after the input values, so a key present in both takes the
        // server value; missing ones are sent as the text null.
        for (key in YoServer.params.keys()) {
            parameters[key] = YoServer.params[key] ?: "null"
        }
        parameters["cid"] = YoServer.clientId ?: "null"
        job = GlobalScope.launch(handler + Dispatchers.Default) {
            val success = withContext(Dispatchers.IO) {
                WeatherReportSender().send(parameters)
            }
            AppLog.d("ReportWeatherWorker", "send: success=${success}")
            if (BuildFlags.isDebug) {
                App.getInstance().runLater { Toast.makeText(applicationContext, "User weather send success=${success}", Toast.LENGTH_LONG).show() }
            }
            // A false result from the sender asks WorkManager to retry with the backoff set in
            // enqueue.
            val workerResult = if (success) Result.success() else Result.retry()
            myCompleter.set(workerResult)
        }
    }

    companion object {
        fun enqueue(context: Context, data: WeatherReportRequest) {
            AppLog.d("ReportWeatherWorker", "enqueue")
            val myContext = context
            val workManager = WorkManager.getInstance(myContext)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val inputData = data.toInputData()
            // Work starts at least one second later and only while connected; retries use
            // exponential backoff starting at five minutes.
            val workRequest = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            // REPLACE under the shared name makes a new report replace any pending or running one;
            // cancel uses the same name.
            workManager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, workRequest)
        }

        fun cancel(context: Context) {
            AppLog.d("ReportWeatherWorker", "cancel")
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork("SendWeatherWorker")
        }
    }
}
