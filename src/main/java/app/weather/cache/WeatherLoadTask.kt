/*
 * Loads weather for one WeatherRequest by reusing a matching running load, the cache, or a fresh
 * download. doStart may find a running task with the same location, request and provider ids and
 * attach to it, mirroring its progress and outcome. Otherwise it registers with WeatherManager and
 * reads the cached record asynchronously. handleCachedRecord finishes at once when the record is
 * fresh enough, and otherwise starts a WeatherDownloadTask whose progress and result are
 * forwarded. An optional timeout fails a still-running task. doFinish detaches every listener,
 * cancels an unfinished download and, for a registered task, notifies WeatherManager.
 */
package app.weather.cache

import app.weather.cache2.WeatherLoadFromCacheTask
import app.weather.cache2.WeatherRecord
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.network.NetworkManager
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.time.Timer

class WeatherLoadTask(val loadRequest: WeatherRequest) : Task2() {
    val request: WeatherRequest get() = loadRequest
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * 0 disables the timeout; a non-zero value must be set before start, since the lazy timer is
     * built with the value current at its first use.
     */
    var timeoutMs: Long = 0

    private val timer: Timer by lazy {
        val result = Timer(timeoutMs, 1)
        result.onTick.add(timeoutListener)
        result
    }
    /**
     * Set only while this task is attached to another load; since such a task never called
     * addTask, its presence also tells doFinish not to notify WeatherManager.
     */
    private var existingTask: WeatherLoadTask? = null
    private val recordLoadListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A cache read that completes after cancellation is ignored.
            if (!isCancelled()) {
                handleCachedRecord((event.task as WeatherLoadFromCacheTask).weather)
            }
        }
    }
    private val existingProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            event as TaskEvent
            progress(event.units, event.totalUnits)
        }
    }
    private val existingFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // existingTask is cleared in doFinish only after this listener is removed, so it is
            // set whenever this runs.
            val existingTask = checkNotNull(existingTask)
            // Cancellation of the shared task cancels this one only if it is still running;
            // otherwise its error or success is copied.
            if (existingTask.isCancelled()) {
                if (isRunning()) {
                    cancel()
                }
            } else {
                val error = existingTask.getError()
                if (error != null) {
                    errorFinish(error)
                } else {
                    done()
                }
            }
        }
    }
    private val downloadProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (!isCancelled()) {
                event as TaskEvent
                progress(event.units, event.totalUnits)
            }
        }
    }
    private val downloadFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            event as TaskEvent
            val downloadTask = event.task as WeatherDownloadTask
            val error = downloadTask.getError()
            AppLog.info("WeatherLoadTask.onWeatherDownloadFinish(), success=" + downloadTask.isSuccess() + ", url=" + downloadTask.url)

            // An error finishes this task even after cancellation, while a successful download
            // completes it only when not cancelled.
            if (error != null) {
                errorFinish(error)
            } else if (!isCancelled()) {
                done()
            }
        }
    }

    private val timeoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            AppLog.info("WeatherLoadTask.onTimeout()")
            // The timer can tick after the task has ended; the isRunning check prevents a second
            // finish.
            if (isRunning()) {
                val error = RsError("error", RsLocale.translate("Update error"))
                error.setDetails("Timeout expired, ms=$timeoutMs")
                errorFinish(error)
            }
        }
    }

    init {
        threadController = Threads.getThreadController()
        name = "WeatherLoadTask, request=" + loadRequest.requestId
        label = RsLocale.translate("Updating weather")
        // A request without citem is only reported; the task is still built and can run.
        if (loadRequest.citem == null) {
            ErrorReporter.setString("request", "" + loadRequest.toString())
            ErrorReporter.logException(IllegalStateException("clientItem missing"))
        }
    }

    private fun downloadWeather() {
        log("downloadWeather:")
        // The timeout is restarted when the download begins, so it measures the download rather
        // than the cache read before it.
        if (timeoutMs != 0L) {
            restartTimer()
        }
        val downloadTask = WeatherDownloadTask(loadRequest)
        // Chains this task's construction stack as the cause, so a download failure can be traced
        // to where the load was created.
        downloadTask.constructionStack.initCause(constructionStack)
        downloadTask.name = "WeatherDownloadTask from " + "WeatherLoadTask, requestId=" + loadRequest.requestId
        downloadTask.onProgressSignal.add(downloadProgressListener)
        downloadTask.onFinishSignal.add(downloadFinishListener)
        this.downloadTask = downloadTask
        downloadTask.start()
    }

    private fun handleCachedRecord(record: WeatherRecord?) {
        if (record != null) {
            var updated = record.isValid()
            // Example: a record downloaded at time T with maxAgeMs 600000 counts as up to date
            // until T + 600000 even when isValid() is false; a NaN download time disables this
            // grace.
            if (!updated && loadRequest.maxAgeMs != 0L) {
                val downloadTime = record.getDownloadTimeMillis()
                if (!TimeUtils.isNaN(downloadTime) && TimeUtils.gmtNow() < downloadTime + loadRequest.maxAgeMs) {
                    updated = true
                    AppLog.info("WeatherLoadTask, updated is true because of downloadDelay")
                }
            }
            // A manual request finishes at once when the record was downloaded under 5000 ms ago,
            // even if it has an error or forceUpdate is set, so quick repeated manual refreshes do
            // not download again.
            if (loadRequest.manual && TimeUtils.gmtNow() - record.getDownloadTimeMillis() < 5000) {
                done()
                return
            }

            if (updated && record.error == null && !loadRequest.forceUpdate) {
                done()
                return
            }
        }

        // Reached with a null record or one that is stale, errored or forced; without a network
        // the task fails instead of downloading.
        if (!NetworkManager.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        var s = "WeatherLoadTask before downloadWeather(), ignoreLocalCache=" + loadRequest.forceUpdate;
        s += ", record=" + record + ", error=" + record?.error
        s += ", record.nextUpdateTime=" + TimeUtils.formatTime(record?.getExpireTimeMillis() ?: 0L)
        s += ", gmtNow=" + TimeUtils.formatTime(TimeUtils.gmtNow());
        AppLog.info(s)
        downloadWeather()
    }

    private fun restartTimer() {
        // Callers check timeoutMs first; reaching here with 0 throws.
        if (timeoutMs == 0L) {
            throw RuntimeException("myTimeoutMs is 0")
        }
        timer.reset()
        timer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")

        // Listeners are removed before cancelling so the download's own finish cannot re-enter
        // this task.
        downloadTask?.let {
            it.onProgressSignal.remove(downloadProgressListener)
            it.onFinishSignal.remove(downloadFinishListener)
            if (!it.isFinished()) {
                it.cancel()
            }
        }

        // Touching the lazy timer here creates it even if it never ran; removing the listener
        // first stops a late tick from reaching a finished task.
        timer.onTick.remove(timeoutListener)
        timer.stop()

        // Only a task without existingTask, meaning one that went through addTask, reports to
        // WeatherManager.onLoadTaskFinished.
        existingTask
            ?.let {
                it.onProgressSignal.remove(existingProgressListener)
                it.onFinishSignal.remove(existingFinishListener)
                existingTask = null
            } ?: WeatherManager.instance.onLoadTaskFinished(e)
        downloadTask = null
    }

    override fun doNeed(): Boolean {
        // Forced requests always run; otherwise the task is needed unless the cached record is
        // valid and error-free, with no maxAgeMs grace as in handleCachedRecord.
        if (loadRequest.forceUpdate) {
            return true
        }

        val record = WeatherManager.instance.cache.getRecord(loadRequest, false)
        return !(record != null && record.isValid() && record.error == null)
    }

    override fun doStart() {
        log("doStart: %s", loadRequest)
        Threads.getThreadController().checkThread()
        val existingTask = WeatherManager.instance
            .findTask(loadRequest.locationId, loadRequest.requestId, loadRequest.selectedProviderId)
        if (existingTask != null) {
            // The new task attaches unless it is forced and the running one is not; then the
            // running one is cancelled and replaced, so a forced refresh never waits on an
            // unforced load.
            if (!loadRequest.forceUpdate || existingTask!!.loadRequest.forceUpdate) {
                // When attached, the timeout covers the wait for the other task.
                if (timeoutMs != 0L) {
                    restartTimer()
                }
                this.existingTask = existingTask
                existingTask.onProgressSignal.add(existingProgressListener)
                existingTask.onFinishSignal.add(existingFinishListener)
                return
            } else {
                existingTask.cancel()
            }
        }
        // Registering before the cache read lets later tasks with the same ids find and attach to
        // this one.
        WeatherManager.instance.addTask(this)
        // The cache read reports through recordLoadListener, which passes the record, possibly
        // null, to handleCachedRecord.
        val t = WeatherLoadFromCacheTask(loadRequest!!)
        t.onFinishCallback = recordLoadListener
        t.start()
    }

    override fun toString(): String {
        return "[WeatherLoadTask] " + loadRequest.toString() + ", uin=" + uin
    }

}
