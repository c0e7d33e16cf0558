/*
 * Ties a location's current weather and forecast together. Their change events merge into one
 * pending LocationWeatherDelta, and their load tasks gather into one TaskQueue. The delta is sent
 * from onChange only when nothing holds it back: holdCount is raised while a location switch runs,
 * and updateTasks lists the cache reads registered through weatherUpdateStart that are still
 * running. validate() is the single place that sends the delta. After dispose() every entry point
 * returns at once.
 */
package yo.lib.model.location.weather

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskQueue
import yo.lib.model.location.Location

/** A location's current weather and forecast: one onChange (DeltaEvent with a LocationWeatherDelta) for both, and their load tasks gathered in one queue. */
class LocationWeather(private val location: Location) {
    @JvmField
    val current: CurrentWeather = CurrentWeather(location)

    @JvmField
    val forecast: ForecastWeather = ForecastWeather(location)

    @JvmField
    val onChange = EventDispatcher<Event>()

    /** Dispatches a NewTaskEvent with the queue that getCurrentTask() returns from then on. */
    @JvmField
    val onNewTask = EventDispatcher<Event>()

    /**
     * The pending change, null when nothing changed since the last dispatch; requestDelta fills it
     * and validate empties it.
     */
    private var delta: LocationWeatherDelta? = null
    private var currentTask: TaskQueue? = null
    /**
     * Cache reads still running; while this list is not empty, validate sends nothing.
     */
    private val updateTasks = ArrayList<Task>()
    /**
     * Above zero while locationSelected switches both weathers, so their changes collect into one
     * event.
     */
    private var holdCount = 0
    private var isDisposed = false

    /**
     * Marks the current weather as changed and tries to send; while held, the flag just waits in
     * the delta.
     */
    private val onCurrentChange = EventListener<Event> {
        requestDelta().current = true
        validate()
    }

    private val onForecastChange = EventListener<Event> {
        requestDelta().forecast = true
        validate()
    }

    private val onWeatherNewTask = EventListener<Event> { e ->
        loadTaskLaunched((e as TaskEvent).task)
    }

    /**
     * The weather's own onChange follows its update task's finish at once, so the apply is posted:
     * it is only needed when none follows (a cancelled update) and a change is still held.
     */
    private val onUpdateTaskFinish = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task = (e as TaskEvent).task
            // The listener removes itself, so each task is reported here at most once.
            task.onFinishSignal.remove(this)
            updateTasks.remove(task)
            // With two reads running, the first finish leaves one in the list and sends nothing;
            // the second empties the list and, if a change is held, posts validate.
            if (updateTasks.isEmpty() && delta != null) {
                location.threadController.post { validate() }
            }
        }
    }

    /**
     * These listeners stay for the object's whole life; dispose removes the same instances.
     */
    init {
        current.onChange.add(onCurrentChange)
        forecast.onChange.add(onForecastChange)
        current.onNewTask.add(onWeatherNewTask)
        forecast.onNewTask.add(onWeatherNewTask)
    }

    /** The queue of the weather loads running for this location, null when none runs. */
    fun getCurrentTask(): TaskQueue? {
        val task = currentTask ?: return null
        // A finished queue counts as none, so the next load starts a fresh queue.
        return if (task.isFinished) null else task
    }

    /**
     * Called by CurrentWeather and ForecastWeather when a cache read starts. Changes are held until
     * every such read has finished, so reads started together give one change event.
     */
    fun weatherUpdateStart(task: Task) {
        // Finished tasks are not waited for, and a task is listed once, because its finish
        // listener removes it only once.
        if (isDisposed || task.isFinished || updateTasks.contains(task)) return
        updateTasks.add(task)
        task.onFinishSignal.add(onUpdateTaskFinish)
    }

    /** Points both weathers at the location's new main id; called by Location.select() on the main thread. */
    fun locationSelected() {
        if (isDisposed) return
        // The old queue holds loads of the previous location, so the next load starts a new one.
        currentTask = null
        // The try/finally keeps holdCount balanced even if a locationChange throws; otherwise
        // every later change would stay held.
        holdCount++
        try {
            current.locationChange()
            forecast.locationChange()
        } finally {
            holdCount--
        }
        // Sends the changes both weathers made during the switch as one event.
        validate()
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // Listeners are detached before the weathers are disposed, so changes caused by those
        // disposals reach no handler here.
        current.onChange.remove(onCurrentChange)
        forecast.onChange.remove(onForecastChange)
        current.onNewTask.remove(onWeatherNewTask)
        forecast.onNewTask.remove(onWeatherNewTask)
        // Pending reads are no longer listened to, so their finish posts no validate.
        for (task in updateTasks) {
            task.onFinishSignal.remove(onUpdateTaskFinish)
        }
        updateTasks.clear()
        currentTask = null
        delta = null
        current.dispose()
        forecast.dispose()
    }

    private fun requestDelta(): LocationWeatherDelta {
        var result = delta
        if (result == null) {
            result = LocationWeatherDelta()
            delta = result
        }
        return result
    }

    private fun validate() {
        // While held, the delta is kept; the code that releases the hold calls validate again.
        if (isDisposed || holdCount != 0 || updateTasks.isNotEmpty()) return
        val d = delta ?: return
        // Cleared before the dispatch, so a listener's change starts a new delta.
        delta = null
        onChange.dispatch(DeltaEvent(Event.CHANGE, d))
    }

    /**
     * A load joins the running queue, else starts a new one that onNewTask announces. The loads
     * may fail without failing the queue, and the queue is never cancelled: the WeatherManager
     * shares its loads.
     */
    private fun loadTaskLaunched(task: Task) {
        if (isDisposed || task.isFinished) return
        val running = getCurrentTask()
        if (running != null) {
            running.add(task, true)
            return
        }
        val queue = TaskQueue()
        queue.name = "LocationWeather, " + location.name
        queue.add(task, true)
        currentTask = queue
        // The queue is started and stored before the dispatch, so onNewTask listeners get a
        // running queue that getCurrentTask already returns.
        queue.start()
        onNewTask.dispatch(NewTaskEvent(queue))
    }
}
