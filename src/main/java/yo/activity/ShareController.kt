/*
 * Runs the share flow for the main fragment: share() opens a chooser whose items lead to a
 * rendered screenshot of the location, the landscape's own file, or a text message with a link to
 * the landscape. The screenshot path runs ExportLocationScreenshotTask, a queue that writes a
 * caption, renders and saves a JPEG behind a content URI, and for some landscapes requests a
 * Firebase short dynamic link; taskListener then builds the subject and message and opens an
 * ACTION_SEND chooser. showProgress, the dialog's cancel listener and dismissDialog all work on
 * the same state: sharing, cancelled, dialog and currentTask. Each send path raises the fragment's
 * busy count and adds a one-shot listener on the router's result signal.
 */
package yo.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import yo.host.App
import app.core.AppLog
import app.bitmap.BitmapUtils
import app.main.ActivityRouter
import yo.widget.forecast2.WidgetContext
import core.model.landscape.id.LandscapeIdHelper
import app.weather.cache.description
import rs.lib.mp.RsError
import rs.lib.mp.BuildFlags
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.CalendarNames
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.Threads
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.units.MeasureFormatter
import rs.lib.util.RsUtil
import yo.host.App as Host
import yo.host.core.AppConfig
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.server.LandscapeServer

/**
 * Handles one share at a time; every path reads the render holder, model, router and busy counter
 * through the fragment it wraps.
 */
class ShareController(private val fragment: MainFragment) {
    /**
     * Last task started by shareLocation or shareScreenshot, so the progress dialog's cancel can
     * reach it; it is not cleared when the task finishes.
     */
    private var currentTask: Task2? = null
    /**
     * True from showProgress until dismissDialog or a dialog cancel; while true, share() ignores
     * new requests. The text-only landscape share never sets it.
     */
    private var sharing = false
    /**
     * Reset by showProgress and set by a dialog cancel; captureBitmap checks it after drawing the
     * frame and again after reading the pixels.
     */
    private var cancelled = false
    private var dialog: AlertDialog? = null

    // 1 - regular screenshot, 2 - square screenshot
    private var viewMode = 1

    /**
     * Called when the whole location export queue finishes. A cancelled queue returns at once,
     * because cancelListener has already reset the flags. An error dismisses the dialog with a
     * toast and stops there.
     */
    private val taskListener = object : Task2.FinishListener {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as ExportLocationScreenshotTask
            if (task.isCancelled) return
            val error = task.error
            dismissDialog(error)
            if (error != null) return
            // The caption, link and image fields are only read here, after every sub-task has
            // finished, so each one has been filled in before done().
            val caption = checkNotNull(task.textTask.text)
            val model = fragment.appController.model
            val info = checkNotNull(model.location.mainInfo)
            val subject = RsLocale.getString("YoWindow Weather") + ": " + info.name

            // The short link is used only when the link task was added and succeeded; otherwise
            // the configured download URL goes in the message. The message is the caption, a
            // newline, the localized download phrase, a space, then the link.
            var link = AppConfig.getShortDownloadFreeUrl()
            val shortLinkTask = task.linkTask
            if (shortLinkTask != null && shortLinkTask.isSuccess) {
                link = checkNotNull(shortLinkTask.shortUrl)
            }

            val message = caption + "\n" + RsLocale.getString("Download YoWindow Weather") + (" " + link)

            val uri = checkNotNull(task.imageTask.uri)
            startShare(uri, subject, message)
        }
    }

    /**
     * The task is cancelled first, so that queued callbacks see isCancelled and stop. The flags
     * are reset here, because dismissDialog is not called on this path.
     */
    private val cancelListener = DialogInterface.OnCancelListener {
        currentTask?.cancel()
        cancelled = true
        sharing = false
    }

    /**
     * Used on both outcomes: null after a success, so no toast is shown, and a non-null error,
     * which shows a generic localized toast. In both cases it drops the dialog reference and
     * clears sharing.
     */
    private fun dismissDialog(error: RsError?) {
        dialog?.dismiss()
        dialog = null
        sharing = false
        if (error != null) Toast.makeText(fragment.activity, RsLocale.getString("Error"), Toast.LENGTH_SHORT).show()
    }

    private val hostActivity: MainActivity get() = fragment.hostActivity

    /**
     * Must run before a task starts, so that the cancel listener and the cancelled flag are in
     * place when the background work begins. setCancelable(true) lets back dismiss the dialog and
     * fire cancelListener.
     */
    private fun showProgress() {
        sharing = true
        cancelled = false
        val builder = AlertDialog.Builder(hostActivity)
        builder.setMessage(RsLocale.getString("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        this.dialog = dialog
    }

    /**
     * stringIds and labels are kept as parallel lists, so the tapped index maps back to a service
     * id. For example, a picture landscape in portrait with the square flag on gives [square,
     * screenshot, file] and [Square, Screenshot, Landscape file]. In landscape orientation the
     * square item is left out.
     */
    private fun showShareChooser() {
        val stringIds: MutableList<String> = ArrayList()
        val labels: MutableList<String> = ArrayList()
        stringIds.add(Service.SCREENSHOT)
        labels.add(RsLocale.getString("Screenshot"))

        // Read once, when the chooser is built; the SQUARE branch below checks this saved value,
        // not the orientation at tap time.
        val orientation: Int = fragment.resources.configuration.orientation

        if (BuildFlags.squareEnabled && orientation == Configuration.ORIENTATION_PORTRAIT) {
            stringIds.add(0, Service.SQUARE)
            labels.add(0, RsLocale.getString("Square"))
        }

        val appController = fragment.appController
        val context = appController.renderHolder.widgetContext
        val info = context.yostage.landscape.info

        // The file item is offered only for landscapes whose manifest type is "picture", the same
        // type that shareLandscape requires.
        if (RsUtil.equal(info.manifest.type, "picture")) {
            stringIds.add(Service.FILE)
            labels.add(RsLocale.getString("Landscape file"))
        }

        // A local or content id is shared as the file; a remote or native id as a text link.
        val isUrlType = checkNotNull(info.id).let { it.contains("/") && !LandscapeInfo.isRemote(it) }

        val chooserBuilder = AlertDialog.Builder(fragment.activity)
        chooserBuilder.setTitle(RsLocale.getString("Share"))
        chooserBuilder.setItems(labels.toTypedArray()) { _, index ->
            val serviceId = stringIds[index]
            when (serviceId) {
                Service.FILE -> {
                    if (isUrlType) {
                        shareLandscape()
                    } else {
                        shareLandscapeText(info)
                    }
                }
                Service.SQUARE -> {
                    // Reset to 1 first, so a value left from an earlier share does not carry over.
                    // Since SQUARE is only listed under the same condition, this normally ends as
                    // 2.
                    viewMode = 1
                    if (BuildFlags.squareEnabled && orientation == Configuration.ORIENTATION_PORTRAIT) {
                        viewMode = 2
                    }
                    shareLocation()
                }
                Service.SCREENSHOT -> {
                    viewMode = 1
                    shareLocation()
                }
            }
        }
        chooserBuilder.show()
    }

    /**
     * Sends the JPEG with subject, stream and text through a system chooser. EXTRA_INITIAL_INTENTS
     * is given an empty array, so no extra targets are added.
     */
    private fun startShare(uri: Uri, subject: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        val list = ArrayList<Intent>()
        val shareIntent = Intent.createChooser(intent, RsLocale.getString("Share"))
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toTypedArray())

        // The busy count raised here is paired with the decrementBusy in the listener below.
        fragment.incrementBusy()
        val router = fragment.activityRouter
        // A listener is added to the result signal on each share and removed on its first result;
        // values[0] holds a Boolean and onLaunchReady runs only when it is true.
        router.resultSignal.add(object : EventListener<ActivityRouter.Result> {
            override fun onEvent(e: ActivityRouter.Result?) {
                if (e != null) {
                    router.resultSignal.remove(this)
                    // The listener removes itself on the first non-null result. The busy count is
                    // lowered only when values[0] is true.
                    val resultCode = e.values[0] as Boolean
                    if (resultCode) {
                        fragment.decrementBusy()
                    }
                }
            }
        })
        router.startForResult(fragment, shareIntent)
    }

    /**
     * Runs on the threadController thread, called from ExportScreenshotFileTask. It draws one
     * frame in viewMode (1 regular, 2 square), sets the mode back to 0 and reads the pixels. It
     * returns null if a cancel arrived at either check.
     */
    private fun captureBitmap(): Bitmap? {
        val appController = fragment.appController
        val renderHolder = appController.renderHolder
        val context: WidgetContext = renderHolder.widgetContext

        val renderer = renderHolder.renderer
        context.setMode(viewMode)
        context.apply()
        renderer.onDrawFrame(null)
        context.setMode(0)
        if (cancelled) return null
        val size = renderHolder.size
        val width = size.width
        val height = size.height

        // Square mode captures a width x width area
        val bitmap = BitmapUtils.captureScreen(0, 0, width, if (viewMode == 2) width else height)
        if (cancelled) return null
        // Marks the bitmap opaque before it is written as JPEG, a format that has no alpha
        // channel.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Sends a landscape URI under the "application/yowindow" MIME type, with plain and HTML bodies
     * telling the receiver the app is needed to open it. It uses the same busy-count and
     * result-signal handshake as startShare, and asserts the main thread first.
     */
    private fun shareByUri(subject: String, uri: Uri) {
        AppLog.info("shareLandscapeByUri: $uri")
        RsUtil.checkMainThread()
        val text = (RsLocale.getString("YoWindow Weather app required to open the landscape.") +
                "\n" +
                RsLocale.getString("Download YoWindow Weather") +
                " https://links.weatherapp.example/download\n")
        val html = ("""
            ${RsLocale.getString("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.weatherapp.example/download">Download YoWindow Weather</a>
            <br/>
            """.trimIndent())
        val title = RsLocale.getString("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        intent.type = "application/yowindow"
        // The flag is set on the inner send intent; the chooser built from it is what the router
        // starts.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        fragment.incrementBusy()
        val router = fragment.activityRouter
        router.resultSignal.add(object : EventListener<ActivityRouter.Result> {
            override fun onEvent(event: ActivityRouter.Result?) {
                if (event != null) {
                    router.resultSignal.remove(this)
                    val resultCode = event.values[0] as Boolean
                    if (resultCode) {
                        fragment.decrementBusy()
                    }
                }
            }
        })
        router.startForResult(fragment, Intent.createChooser(intent, title))
    }

    /**
     * Shows the progress dialog, then dismisses it in the same call before handing off to
     * shareByUri, because no background work happens here. It throws for non-picture manifests and
     * for ids containing "http".
     */
    private fun shareLandscape() {
        showProgress()
        RsUtil.checkMainThread()
        val appController = fragment.appController
        val renderHolder = appController.renderHolder
        val widgetContext = renderHolder.widgetContext
        val landscapeView = widgetContext.yostage.landscape
        val info = landscapeView.info
        if (info.manifest.type != "picture") throw IllegalStateException("Not a picture")
        val id = checkNotNull(info.id)
        // Remote ids are refused here; the chooser sends local and content ids to this method and
        // other ids to the text share.
        if (id.contains("http")) throw IllegalStateException("Do not share remote landscapes as a file anymore")
        val uri: Uri
        if (id.contains("file://")) {
            val file = File(checkNotNull(info.localPath))
            val u = fileToUri(file)
            // A null URI means fileToUri caught the provider's IllegalArgumentException.
            // Dismissing with an error clears sharing and the dialog before returning.
            if (u == null) {
                dismissDialog(RsError("error", RsLocale.getString("Error")))
                return
            }
            uri = u
        } else uri = Uri.parse(id)
        var name = info.manifest.name
        // A manifest name containing "landscape_" is left out, so the subject stays "<app> |
        // Landscape". Any other name gives "<app> | Landscape | <name>".
        if (name != null && name.contains("landscape_")) name = null
        var subject = RsLocale.getString("YoWindow Weather") + " | " + RsLocale.getString("Landscape")
        if (name != null) subject = "$subject | $name"
        dismissDialog(null)
        shareByUri(subject, uri)
    }

    /**
     * Shares only text, with no file and no progress dialog. The link is built from
     * LandscapeServer.getShortId of the id, and the plain text and HTML bodies both carry the
     * download link and the landscape-file link.
     */
    private fun shareLandscapeText(info: LandscapeInfo) {
        RsUtil.checkMainThread()
        var subject = RsLocale.getString("YoWindow Weather") + " | " + RsLocale.getString("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subject = "$subject | $name"
        }
        val id = checkNotNull(info.id)
        val shortId = LandscapeServer.getShortId(id)
        val landscapeLink = "http://landscape.weatherapp.example/l/$shortId/landscape.yla"
        val text = (RsLocale.getString("YoWindow Weather app required to open the landscape.") +
                "\n" +
                RsLocale.getString("Download YoWindow Weather") +
                " https://links.weatherapp.example/download\n" +
                RsLocale.getString("Landscape file") +
                " " +
                landscapeLink +
                "\n        \n")
        val html = ("""
            ${RsLocale.getString("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.weatherapp.example/download">${RsLocale.getString("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$landscapeLink">${RsLocale.getString("Landscape file")}</a>
            """.trimIndent())
        val title = RsLocale.getString("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        // A plain text type is set for a text-only share that carries both plain and HTML bodies.
        intent.type = "text/plain"
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        fragment.incrementBusy()
        val router = fragment.activityRouter
        router.resultSignal.add(object : EventListener<ActivityRouter.Result> {
            override fun onEvent(e: ActivityRouter.Result?) {
                if (e != null) {
                    router.resultSignal.remove(this)
                    val resultCode = e.values[0] as Boolean
                    if (resultCode) {
                        fragment.decrementBusy()
                    }
                }
            }
        })
        router.startForResult(fragment, Intent.createChooser(intent, title))
    }

    /**
     * Entry point from the UI; it must run on the UI thread. Only one share flow may be open at a
     * time, so a request made while sharing is logged and dropped.
     */
    fun share() {
        App.getInstance().uiThread.assertThread()
        if (sharing) {
            AppLog.warn("Share requested while sharing, skipped")
            return
        }
        showShareChooser()
    }

    /**
     * Resolves the landscape of the selected location through landscapeResolver and fails if the
     * collection has no info for it. Everything here runs on the UI thread, so the dialog cannot
     * be cancelled between task.start() and the currentTask assignment.
     */
    fun shareLocation() {
        showProgress()
        val app = Host.geti()
        val model = app.model
        val locationManager = model.locationManager
        val landscapeId = app.landscapeResolver.resolveLandscapeId(locationManager.selectedId)
        val info = LandscapeInfoCollection.geti()[landscapeId] ?: throw IllegalStateException("Required value was null.")
        val task = ExportLocationScreenshotTask(info)
        task.onFinishCallback = taskListener
        task.start()
        currentTask = task
    }

    /**
     * Shares only a rendered screenshot with a subject and message from the caller; there is no
     * caption task and no short link.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = ExportScreenshotFileTask()
        task.onFinishCallback = object : Task2.FinishListener {
            override fun onFinish(e: TaskEvent) {
                val task = e.task as ExportScreenshotFileTask
                if (task.isCancelled) return
                val error = task.error
                dismissDialog(error)
                if (error != null) return
                val uri = task.uri ?: throw IllegalStateException("Required value was null.")
                startShare(uri, subject, message)
            }
        }
        showProgress()
        task.start()
        currentTask = task
    }

    fun release() {
    }

    /** An image shared with the app (SEND image/...) is opened as a photo landscape. */
    fun handleIntent(intent: Intent) {
        // EXTRA_STREAM is tried first, then the intent's data URI. If neither is present the
        // intent is ignored.
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: intent.data ?: return
        fragment.openPhotoLandscape(uri)
    }

    /**
     * Queue for a location share. doInit adds the caption and image tasks, and a short-link task
     * only for remote or native ids. taskListener reads the three tasks' results once the queue
     * finishes.
     */
    private inner class ExportLocationScreenshotTask(private val landscapeInfo: LandscapeInfo) : TaskQueue() {

        /**
         * Stays null when the id is neither remote nor native; taskListener then falls back to the
         * configured download URL.
         */
        var linkTask: ShortLinkTask? = null
            private set
        val textTask = ScreenshotCaptionTask()
        val imageTask = ExportScreenshotFileTask()

        override fun doInit() {
            add(textTask)
            add(imageTask)
            val id = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
            // A short link is only available for landscapes known to the server
            if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                val task = ShortLinkTask(landscapeInfo)
                add(task, true)
                linkTask = task
            }
        }

        inner class ScreenshotCaptionTask : Task2() {
            var text: String? = null

            /**
             * Starts from the location title. A moment that is not now is phrased as today or
             * tomorrow, or else as weekday plus date. That date uses the month form when the
             * forecast's GMT range contains the moment's end, and becomes "title, weekday date"
             * otherwise. When weather is loaded, a line is added with the temperature and, if
             * precipitation is provided, ", " plus its description.
             */
            private fun composeCaption(momentModel: MomentModel): String? {
                val moment = momentModel.moment
                val location = momentModel.location
                val info = location.info ?: throw IllegalStateException("Required value was null.")
                var caption = info.formatTitle()
                if (!moment.isNow) {
                    if (moment.isToday) {
                        caption = RsLocale.format("Today in {0} (forecast)", caption)
                    } else if (moment.isTomorrow) {
                        caption = RsLocale.format("Tomorrow in {0} (forecast)", caption)
                    } else {
                        val start = moment.start
                        val end = moment.end
                        val weekdayNames = CalendarNames.weekdayNames()
                        val weekday = weekdayNames[TimeUtils.getDayOfWeek(start)]
                        val time = weekday + " " + TimeUtils.formatDate(start)
                        val range = location.weather.forecast.gmtRange
                        if (range != null && range.contains(end)) {
                            val monthNames = CalendarNames.monthNames()
                            val month = monthNames[TimeUtils.month(start)]
                            val monthTitle = "$month ($time)"
                            caption = RsLocale.format("Weather forecast for {0} in {1}", monthTitle, caption)
                        } else {
                            caption = "$caption, $time"
                        }
                    }
                }
                val weather = momentModel.weather
                if (weather.isLoaded) {
                    var lines = ""
                    val temperature = weather.temperature
                    if (temperature.isProvided()) {
                        lines += MeasureFormatter.geti().format("temperature", temperature.getFloatValue(), true)
                    }
                    val amount = weather.sky.precipitation
                    if (amount.isProvided()) {
                        lines += ", " + description(weather)
                    }
                    // trimIndent drops the first and last blank lines of the template, so when
                    // lines is non-empty this appends "\n" followed by lines, e.g.
                    // "Title\n<temperature>, <description>".
                    caption += ("""

                        $lines
                        """.trimIndent())
                }
                return caption
            }

            /**
             * Builds the caption on the threadController thread, then calls done() on the UI
             * thread. isCancelled is checked on both sides, so a cancelled task never finishes.
             */
            override fun doStart() {
                val model = fragment.appController.model
                val momentModel = model.momentModel
                val appController = fragment.appController
                appController.threadController.post(object : RsRunnable {
                    override fun run() {
                        if (isCancelled) return
                        text = composeCaption(momentModel)
                        App.getInstance().uiThread.post {
                            if (isCancelled) return@post
                            done()
                        }
                    }
                })
            }
        }
    }

    private inner class ExportScreenshotFileTask : Task2() {
        var uri: Uri? = null
            private set

        /**
         * Runs on the main thread. It writes to the external cache, or to the internal cache if
         * there is none, under one fixed name that is deleted first, so each share overwrites the
         * last. Below API 24 it uses a file URI; from API 24 on it uses FileProvider, whose
         * failure ends the task with errorFinish.
         */
        private fun saveScreenshot(bitmap: Bitmap) {

            val activity = fragment.activity ?: throw IllegalStateException("Required value was null.")
            var baseDir: File? = activity.externalCacheDir
            if (baseDir == null) baseDir = activity.cacheDir
            if (baseDir == null) throw IllegalStateException("Required value was null.")
            val screenshotFilePath = "/yowindow_screenshot.jpg"
            val file = File(baseDir, screenshotFilePath)
            if (file.exists()) file.delete()
            try {
                compressTo(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                AppLog.severe("file save error...\n$e")
            }
            // The bitmap is recycled once it has been written and must not be used after this.
            bitmap.recycle()
            val fileToShare = File(file.absolutePath)
            var uri: Uri
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(fileToShare)
            } else {
                try {
                    uri = FileProvider.getUriForFile(activity, "yo.app.fileprovider", fileToShare)
                } catch (error: IllegalArgumentException) {
                    val info = String.format("file=%s,exists=%b,isFile=%b", fileToShare.absolutePath, fileToShare.exists(), fileToShare.isFile)
                    AppLog.error("Unable to share screenshot", info)
                    errorFinish(RsError("error", RsLocale.getString("Error")))
                    return
                }
            }
            this.uri = uri
            done()
        }

        /**
         * Writes the bitmap to filePath at the given format and quality, then flushes and closes
         * the stream.
         */
        @Throws(IOException::class)
        private fun compressTo(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, filePath: String) {
            val out = FileOutputStream(filePath)
            bitmap.compress(format, quality, out)
            out.flush()
            out.close()
        }

        /**
         * Captures on the threadController thread, then posts back to the main thread to save. A
         * cancel between the two steps is caught by the isCancelled check before saving.
         */
        override fun doStart() {
            val appController = fragment.appController
            appController.threadController.post(object : RsRunnable {
                override fun run() {
                    if (isCancelled) return
                    val bitmap = captureBitmap()
                    Threads.main().post {
                        if (isCancelled) return@post
                        saveScreenshot(checkNotNull(bitmap))
                    }
                }
            })
        }
    }

    /**
     * Uses the same API 24 split as saveScreenshot. If FileProvider throws
     * IllegalArgumentException, it shows a toast, logs the file's path and state, and returns
     * null.
     */
    private fun fileToUri(file: File): Uri? {
        var uri: Uri? = null
        try {
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file)
            } else {
                val context = fragment.context ?: throw IllegalStateException("Required value was null.")
                uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file)
            }
        } catch (error: IllegalArgumentException) {
            Toast.makeText(fragment.activity, RsLocale.getString("Error"), Toast.LENGTH_SHORT).show()
            val info = String.format("file=%s,exists=%b,isFile=%b", file.absolutePath, file.exists(), file.isFile)
            AppLog.error("Unable to share landscape", info)
        }
        return uri
    }

    /**
     * createShortLink runs when this task is constructed, in the queue's doInit, so the request is
     * already under way before doStart. doStart only attaches a completion listener scoped to
     * hostActivity.
     */
    inner class ShortLinkTask(private val info: LandscapeInfo) : Task2() {
        var shortUrl: String? = null
        private val task: Task<ShortDynamicLink> = createShortLink(info)

        override fun doStart() {
            task.addOnCompleteListener(hostActivity, object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) return
                    // A failed request ends the task with errorFinish; otherwise shortUrl is set
                    // from the result's shortLink before done().
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", RsLocale.getString("Error")))
                        return
                    }
                    val url = task.result?.shortLink
                    if (BuildFlags.debug) {
                        task.result?.previewLink
                    }
                    shortUrl = url.toString()
                    done()
                }
            })
        }
    }

    companion object {

        /**
         * For a native landscape, the deep link is built from LandscapeIdHelper.toShort of its id;
         * any other id is used as the link directly. The link is wrapped in a short-suffix dynamic
         * link under the app's link domain, with Android and iOS parameters attached.
         */
        fun createShortLink(info: LandscapeInfo): Task<ShortDynamicLink> {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val link = if (info.isNative) "http://landscape.weatherapp.example/l/" + LandscapeIdHelper.toShort(id) else id
            return FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDomainUriPrefix("https://links.weatherapp.example")
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build())
                    .setIosParameters(DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID").build())
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        }

    }
}

// Ids of the items in the share chooser
private object Service {
    /**
     * These strings are only compared inside the chooser's click handler; the text the user sees
     * comes from the parallel labels list.
     */
    const val SCREENSHOT: String = "screenshot"
    const val FILE: String = "file"
    const val SQUARE: String = "square"
}
