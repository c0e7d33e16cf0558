/*
 * Shows a fading status panel that reports the weather-loading state of one moment model. The text
 * can be "Updating weather", an error, no or expired weather, or a weather summary. Once on stage,
 * it listens to model changes, new weather tasks, a notification timer and touch events, and it
 * stops listening when removed from the stage. Each of these leads to update(), which picks the
 * text, sets the reload, Change and details buttons, and fades the panel in or out. A running task
 * is kept in myCurrentWeatherTask while myIsWeatherTaskRunning is set. The timer, started on a
 * manual load and restarted when a task finishes, decides how long errors or the summary stay
 * shown. doInit creates the lateinit buttons that update() reads, so it must run before update().
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import app.core.AppLog
import core.lib.RsSystemContext
import rs.lib.mp.event.Signal
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.IPressable
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.Panel
import rs.lib.gl.ui.RsThemeImpl
import rs.lib.gl.ui.layout.HorizontalLayout
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.mp.BuildFlags
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.TaskDelegate
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.time.Timer
import rs.lib.pixi.Image
import rs.lib.pixi.RsMotionEvent
import rs.lib.util.StringUtil
import yo.lib.gl.YoGlLibrary
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import app.weather.cache.WeatherLoadTask
import app.weather.cache.summary

/**
 * Starts hidden at alpha 0, inside a vertical root layout with a gap of 5; update() later decides
 * whether it fades in.
 */
class WeatherStatePanel(private val myMomentModel: MomentModel) : Panel(LayoutContainer(createRootLayout())) {
    @JvmField
    var onAction: Signal<Any?> = Signal()
    @JvmField
    var onErrorAction: Signal<Any?> = Signal()
    @JvmField
    var showWeatherErrorFeedback = true
    /**
     * Created with NOTIFICATION_DELAY and a count of 1. While it is running, update() shows the
     * last error or the summary instead of hiding the panel.
     */
    private lateinit var myNotificationTimer: Timer
    private lateinit var myHorizontalContainer: LayoutContainer
    private lateinit var myChangeButton: Button
    private lateinit var myReloadButton: Button
    private lateinit var myLabelButton: Button
    private lateinit var myDetailsButton: Button
    private var myIsEditable = false
    /**
     * Only read in update(); when true, the expired-weather branch is skipped.
     */
    private var isInternetLockEnabled = false
    /**
     * Set on every update() to the weather error, or to the weather state's error if there is
     * none.
     */
    var currentError: RsError? = null
        private set
    private lateinit var myPencilIcon: Image
    private lateinit var mySmallPencilIcon: Image
    private var myCurrentWeatherTask: TaskQueue? = null
    private var myWasManualUpdate = false
    private var myIsWeatherTaskRunning = false


    init {
        name = "weatherStatePanel"
        myNotificationTimer = Timer(NOTIFICATION_DELAY, 1)
        setVisible(false)
        setAlpha(0f)
    }


    // Looks through the queue, including nested queues and delegated tasks, for a weather load started by the user.
    private fun hasManualTask(task: TaskQueue): Boolean {
        val children = task.getChildren()
        val count = children.size
        var result = false
        for (i in 0 until count) {
            val child0 = children[i]
            // A delegate is replaced by its target before checking, and a delegate with no target
            // throws.
            val child = if (child0 is TaskDelegate) child0.target ?: throw NullPointerException("task.target is null") else child0
            if (child is TaskQueue) {
                if (hasManualTask(child)) {
                    result = true
                }
            } else {
                // Any child that is not a queue is cast to WeatherLoadTask, so a task of another
                // type throws ClassCastException here.
                val request = (child as WeatherLoadTask).loadRequest
                if (request.manual) {
                    result = true
                }
            }
        }

        return result
    }

    private fun onTouchBegan(e: RsMotionEvent) {
        AppLog.info("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed)
        // A touch already consumed by a child does not start a press on the panel.
        if (e.consumed) return
        setPressed(true)
    }

    private fun onTouchEnd(e: RsMotionEvent) {
        AppLog.info("WeatherStatePanel.onTouchEnd()")
        // Acts only if the press began on this panel, the pointer is still over it and the end was
        // not consumed. The press is cleared in every case.
        if (myIsPressed && isHit && !e.consumed) {
            if (myChangeButton.isVisible()) {
                onAction.dispatch(null)
            } else if (currentError != null) {
                onErrorAction.dispatch(null)
            }
        }

        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    // Passes the pressed state to the skin when it can show it.
    private fun reflectPress() {
        val isPressed = myIsPressed && isHit
        mySkin?.let {
            if (it !is IPressable) return@let
            it.isPressed = isPressed
        }
        update()
    }

    fun cancelPress() {
        setPressed(false)
    }

    override fun doDispose() {
        myNotificationTimer.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // Needs a stage for the theme and dpi scale, so it throws if the panel is not on one.
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val gltheme = uiManager.theme as RsThemeImpl
        // Makes two pencil images: full size for the Change button, and 0.8 scale for the details
        // button when editable.
        myPencilIcon = YoGlLibrary.getThreadInstance().atlas.createImage("pencil")
        myPencilIcon.setScaleX(1f)
        myPencilIcon.setScaleY(1f)
        mySmallPencilIcon = YoGlLibrary.getThreadInstance().atlas.createImage("pencil")
        mySmallPencilIcon.setScaleX(0.8f)
        mySmallPencilIcon.setScaleY(0.8f)
        run {
            val layout = HorizontalLayout()
            layout.setAlignment(2)
            myHorizontalContainer = LayoutContainer(layout)
            myHorizontalContainer.setAutoLayout(true)
            content.addChild(myHorizontalContainer)
            val labelButton = Button()
            labelButton.transparent = true
            labelButton.name = "yo-transparent-button"
            labelButton.setPressedProperty("alpha")
            labelButton.setHoverProperty("color")
            labelButton.init()
            labelButton.textField.text = ""
            // The label takes no touches of its own, so taps fall through to the panel's motion
            // listener.
            labelButton.setInteractive(false)
            myLabelButton = labelButton
            myHorizontalContainer.addChild(labelButton)
            labelButton.validate()
        }
        val reloadButton = Button()
        reloadButton.transparent = true
        reloadButton.setPressedProperty("alpha")
        reloadButton.setHoverProperty("color")
        myReloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.onClick.add(onReloadAction)
        val density = uiManager.dpiScale
        reloadButton.setIcon(YoGlLibrary.getThreadInstance().atlas.createImage("reload"))
        // The padding is always 0, so both pivots are 0 whatever the density.
        val padding = 0f * density
        reloadButton.pivotX = padding
        reloadButton.pivotY = padding
        // Keeps the tap target at 44 units scaled by density; for example, a dpiScale of 2 gives
        // 88.
        reloadButton.minTouchWidth = 44f * density
        reloadButton.minTouchHeight = 44f * density
        myHorizontalContainer.addChild(reloadButton)
        run {
            val changeButton = Button()
            changeButton.transparent = true
            changeButton.name = "yo-transparent-button"
            changeButton.setPressedProperty("alpha")
            changeButton.setHoverProperty("color")
            changeButton.init()
            changeButton.paddingBottom = 0f
            changeButton.minHeight = 0f
            changeButton.textField.text = RsLocale.getString("Change")
            changeButton.setIcon(myPencilIcon)
            changeButton.setIconPosition(Button.ICON_LEFT)
            changeButton.setInteractive(false)
            myChangeButton = changeButton
            changeButton.validate()
            content.addChild(changeButton)
            // Hidden until update() finds an out-of-order personal station with an error or
            // warning.
            changeButton.setVisible(false)
            val detailsButton = Button()
            detailsButton.name = "yo-transparent-button"
            detailsButton.transparent = true
            detailsButton.setPressedProperty("alpha")
            detailsButton.setHoverProperty("color")
            detailsButton.init()
            detailsButton.paddingBottom = 0f
            detailsButton.minHeight = 0f
            detailsButton.textField.setFontStyle(gltheme.getFontStyle())
            // Wraps the details text at 300 scaled by density.
            detailsButton.textField.maxWidth = 300f * density
            detailsButton.setInteractive(false)
            detailsButton.setIconPosition(Button.ICON_RIGHT)
            myDetailsButton = detailsButton
            detailsButton.setVisible(false)
            detailsButton.validate()
            content.addChild(detailsButton)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val density = uiManager.dpiScale
        (myHorizontalContainer.layout as HorizontalLayout).setGap(10f * density)
        myNotificationTimer.onTick.add(tickNotification)
        onMotion.add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.add(onWeatherTaskLaunch)
        // Picking up a task that was already running is posted to the main queue rather than done
        // here. Such a task is marked as running, so it shows "Updating weather" and its finish
        // restarts the notification timer.
        RsSystemContext.geti().mainQueue.add {
            val task = myMomentModel.location.weather.getCurrentTask()
            if (task != null) {
                myCurrentWeatherTask = task
                myWasManualUpdate = hasManualTask(task)
                myIsWeatherTaskRunning = true
                task.onFinishSignal.add(onWeatherTaskFinish)
                task.onProgressSignal.add(onWeatherTaskProgress)
                update()
            }
        }
        update()
    }

    override fun doStageRemoved() {
        // Detaching from the task is posted to the main queue, as the pickup in doStageAdded is.
        // The model, timer and motion listeners are removed at once.
        RsSystemContext.geti().mainQueue.add {
            myCurrentWeatherTask?.let {
                it.onFinishSignal.remove(onWeatherTaskFinish)
                it.onProgressSignal.remove(onWeatherTaskProgress)
                myCurrentWeatherTask = null
            }
        }
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.remove(onWeatherTaskLaunch)
        myNotificationTimer.onTick.remove(tickNotification)
        onMotion.remove(handleMotion)
        super.doStageRemoved()
    }

    fun setEditable(value: Boolean) {
        // Returns early when the value is unchanged, so interactivity and the icon are not set
        // again.
        if (myIsEditable == value) return
        myIsEditable = value
        setInteractive(myIsEditable)
        // The details button exists only after doInit, so its icon is only set once the panel is
        // initialized.
        if (isInitialized) {
            val icon = if (value) mySmallPencilIcon else null
            myDetailsButton.setIcon(icon)
        }
    }

    override fun setPressed(isPressed: Boolean) {
        // Ignores repeated values, so reflectPress and update() run only when the pressed state
        // changes.
        if (myIsPressed == isPressed) return
        myIsPressed = isPressed
        reflectPress()
    }

    fun update() {
        // Touches UI objects, so it must run on the panel's thread.
        threadController.checkThread()
        val weather = myMomentModel.weather
        val info = myMomentModel.location.info
        // Station info is used only for "current" weather. The location's own station info comes
        // before the server's.
        val stationInfo = if (StringUtil.equals(weather.type, "current")) {
            if (info == null) {
                null
            } else {
                info.getStationInfo() ?: (info.serverInfo.stationInfo)
            }
        } else {
            null
        }
        // A personal station counts as out of order when the device is online and the weather has
        // no error of its own, yet the data is expired.
        val isStationOutOfOrder = stationInfo != null && stationInfo.isPws && RsSystemContext.geti().isOnline() && weather.error == null
        var error = weather.error
        if (error == null) {
            error = weather.state.error
        }
        // The reload button shows only when no task runs, an error exists, the device is online,
        // feedback is on and the error id is not "internetAccessLocked".
        myReloadButton.setVisible(
            !myIsWeatherTaskRunning
                && error != null
                && RsSystemContext.geti().isOnline()
                && showWeatherErrorFeedback
                && !StringUtil.equals(error.id, "internetAccessLocked")
        )
        myHorizontalContainer.invalidateAll()
        currentError = error
        // Localizes the error message; an error with no message falls back to "Update error".
        val errorMessage = error?.let {
            RsLocale.getString(it.message ?: "Update error")
        }
        val isDay = !myMomentModel.isNight()
        val textField = myLabelButton.findTextField()
        checkNotNull(textField) { "Required value was null." }
        var hasUpdateError = false
        var hasWarning = false
        var needShowState: Boolean
        // Branches are checked in order: running task, then an error while the timer runs, then no
        // weather, then expired weather, then summary or hide. For example, an error with the
        // timer stopped, while weather is present and fresh, reaches the last branch and hides the
        // panel.
        when {
            myIsWeatherTaskRunning -> {
                textField.setText(RsLocale.getString("Updating weather") + "...")
                // Only the running branch clears the label icon.
                myLabelButton.setIcon(null as Image?)
                needShowState = true
            }

            error != null
                && showWeatherErrorFeedback
                && !StringUtil.equals(error.id, "internetAccessLocked")
                && myNotificationTimer.isRunning -> {
                textField.setText(RsLocale.getString(errorMessage ?: "Update error"))
                hasUpdateError = true
                needShowState = true
            }

            !weather.have -> {
                val noWeatherText = RsLocale.getString("No weather")
                // With no weather at all, being offline is reported instead of "No weather".
                textField.text = if (!RsSystemContext.geti().isOnline()) RsLocale.getString("No connection") else noWeatherText
                needShowState = true
            }

            (weather.isExpired || weather.isForecast && weather.state.expired)
                && showWeatherErrorFeedback
                && !isInternetLockEnabled -> {
                val weatherExpiredText = RsLocale.getString("Weather expired")
                val stateText = if (weather.isForecast) RsLocale.getString("Forecast displayed") else weatherExpiredText
                textField.text = if (isStationOutOfOrder) RsLocale.getString("Station is out of order") else stateText
                needShowState = true
                hasWarning = true
            }

            else -> if (!myNotificationTimer.isRunning) {
                // With nothing to report, the panel stays shown only while pressed, and only when
                // BuildFlags.SHOW_PRESS_STATE is set.
                needShowState = if (BuildFlags.SHOW_PRESS_STATE) myIsPressed else false
            } else {
                textField.text = summary(weather, isDay)
                needShowState = true
            }
        }

        myLabelButton.setVisible(true)
        // This visibility is what onTouchEnd checks, so it decides whether a tap fires onAction or
        // onErrorAction.
        myChangeButton.setVisible(isStationOutOfOrder && (hasUpdateError || hasWarning))
        // When nothing needs showing and the panel is already hidden, it stops here. A visible
        // panel goes on, so its target alpha drops to 0 and it fades out.
        if (!needShowState && !isVisible()) return
        var hasDetails = true
        // While a task runs with no error, details are shown only when offline.
        if (myIsWeatherTaskRunning && error == null) {
            hasDetails = !RsSystemContext.geti().isOnline()
        }
        if (myDetailsButton.isVisible() != hasDetails) {
            myDetailsButton.setVisible(hasDetails)
            content.invalidate()
            invalidate()
        }
        if (hasDetails) {
            var details = ""
            // Builds details as the clean id, a dash and the station name, or the name alone when
            // there is no clean id. "Airport" is put in front for a station that is not personal.
            if (StringUtil.equals(weather.type, "current") && stationInfo != null && stationInfo.name != null) {
                val name = stationInfo.name
                if (name != null) {
                    val cleanId = stationInfo.getCleanId()
                    details = if (cleanId != null) "$cleanId - $name" else name
                    if (!stationInfo.isPws) {
                        details = RsLocale.getString("Airport") + " " + details
                    }
                }
            }
            // An expired-weather warning adds the summary on a second line under the station.
            if (stationInfo != null && hasWarning) {
                details += "\n" + summary(weather, isDay)
            }
            // Offline with weather present, all other details give way to "No connection".
            if (!RsSystemContext.geti().isOnline() && weather.have) {
                details = RsLocale.getString("No connection")
            }
            myDetailsButton.textField.setText(details)
            // An empty details string hides the button instead of leaving a blank row.
            myDetailsButton.setVisible(!TextUtils.isEmpty(details))
            myDetailsButton.invalidate()
            invalidate()
        }
        var targetAlpha = 0f
        // A panel becoming visible restarts from alpha 0, so setTargetAlpha fades it in rather
        // than showing an old alpha.
        if (needShowState && !isVisible()) {
            setAlpha(0f)
        }
        if (needShowState) {
            targetAlpha = 1f
        }
        setTargetAlpha(targetAlpha)
        invalidate()
        myLabelButton.invalidate()
        myHorizontalContainer.invalidate()
        validate()
    }

    private inner class ReloadActionListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Reload asks the location to load weather even if it already has some.
            myMomentModel.location.forceWeatherLoad()
        }
    }
    private val onReloadAction = ReloadActionListener()

    private inner class MomentModelChangeListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val value = (event as DeltaEvent).delta as MomentModelDelta
            // Ignores deltas that touch neither all fields nor the weather.
            if (value.all || value.weather) {
                update()
            }
        }
    }
    private val onMomentModelChange = MomentModelChangeListener()

    private inner class WeatherTaskLaunchListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // A launch event with no current task is ignored.
            val task = myMomentModel.location.weather.getCurrentTask() ?: return
            myCurrentWeatherTask = task
            myWasManualUpdate = hasManualTask(task)
            myIsWeatherTaskRunning = true
            task.onFinishSignal.add(onWeatherTaskFinish)
            task.onProgressSignal.add(onWeatherTaskProgress)
            // The timer starts only for loads started by the user, so automatic updates do not
            // hold the panel on screen. It runs with whichever period was last set.
            if (myWasManualUpdate) {
                myNotificationTimer.start()
            }
            update()
        }
    }
    private val onWeatherTaskLaunch = WeatherTaskLaunchListener()

    private inner class WeatherTaskFinishListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = myCurrentWeatherTask
            // The field is cleared first so the panel keeps no reference to a finished task.
            myCurrentWeatherTask = null
            if (task != null) {
                task.onFinishSignal.remove(onWeatherTaskFinish)
                task.onProgressSignal.remove(onWeatherTaskProgress)
            }
            // The flags and timer are reset only for a task marked as running, whether seen at
            // launch or picked up in doStageAdded.
            if (myIsWeatherTaskRunning) {
                myWasManualUpdate = false
                myIsWeatherTaskRunning = false
                // If the timer is still running from a manual launch, it is left alone. Otherwise
                // it restarts with MANUAL_UPDATE_NOTIFICATION_DELAY, so the outcome stays shown
                // for that period.
                if (!myNotificationTimer.isRunning) {
                    myNotificationTimer.reset()
                    myNotificationTimer.executionPeriod = MANUAL_UPDATE_NOTIFICATION_DELAY
                    myNotificationTimer.start()
                }
            }
            update()
        }
    }
    private val onWeatherTaskFinish = WeatherTaskFinishListener()

    private class WeatherTaskProgressListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Progress is not shown by the panel.
        }
    }
    private val onWeatherTaskProgress = WeatherTaskProgressListener()

    private inner class TickNotificationListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Each timer tick runs update(), which checks isRunning again and may fade the panel
            // out.
            update()
        }
    }
    private val tickNotification = TickNotificationListener()

    private inner class HandleMotionListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val motion = event as RsMotionEvent
            // Marks every motion handled before sending it to the begin, move or end handler.
            motion.handled = true
            if (motion.isBegan) {
                onTouchBegan(motion)
            } else if (motion.isMove) {
                onTouchMove()
            } else if (motion.isEnd) {
                onTouchEnd(motion)
            }
        }
    }
    private val handleMotion = HandleMotionListener()

    companion object {
        // Periods for the notification timer: the first one after a manual launch, and the longer
        // one set after a task finishes.
        private const val NOTIFICATION_DELAY: Long = 1000
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY: Long = 3000

        private fun createRootLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setGap(5)
            return layout
        }
    }
}
