/*
 * Keeps the weather, astronomy and day state of a Location for one moment and notifies listeners
 * when it changes. Changes collect in one pending MomentModelDelta through requestDelta, which
 * also invalidates validateAction. When validate runs, the weather controller, astro and day are
 * applied in that order, and onChange then dispatches a DeltaEvent carrying the delta. Setting
 * isEnabled subscribes to or drops location.onChange, and the collaborators are built on the first
 * assignment, made from init.
 */
package yo.lib.model.location.moment

import app.weather.cache.MomentWeatherData
import app.core.AppLog
import core.lib.signal.BaseObject
import rs.lib.mp.event.Signal
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ValidateCall
import rs.lib.time.Moment
import yo.lib.model.location.Location
import yo.lib.model.location.LocationDelta

/**
 * Contains all information about weather "in this moment".
 */
class MomentModel(@JvmField var location: Location, val name: String) : BaseObject() {
    lateinit var moment: Moment
    lateinit var weather: MomentWeatherData
    lateinit var weatherController: MomentWeatherController
    lateinit var astro: MomentAstro
    lateinit var day: MomentDay

    private var delta: MomentModelDelta? = null

    @JvmField
    var onChange = Signal<Event>()
    private var currentEvent: DeltaEvent? = null

    /**
     * Captured at construction; validate only logs when it runs on another thread.
     */
    private val thread: Thread = Thread.currentThread()

    private val validate = object : RunnableTask() {
        override fun run() {
            if (this@MomentModel.thread != Thread.currentThread()) {
                AppLog.error("Thread mismatch, thread=" + thread.toString() + ", currentThread=" + Thread.currentThread())
            }
            // Applied before the event is sent so listeners read updated state.
            weatherController.apply()
            astro.apply()
            day.apply()

            val delta = delta
            if (delta == null) {
                AppLog.error("MomentModel.validate(), delta is null, uin=$uin")
                return
            }
            currentEvent = DeltaEvent(Event.changeType(), delta)
            // Cleared before dispatch, so requestDelta calls made by listeners start a new delta
            // and a new validation.
            this@MomentModel.delta = null
            onChange.dispatch(currentEvent)
        }
    }

    override fun toString(): String {
        return StringBuilder()
            .append("Moment...\n")
            .append(moment!!.toString())
            .append("\n")
            .append("MomentWeather...\n")
            .append(weather!!.toString())
            .append("\n").toString()
    }

    /**
     * A change to location info resets the moment's time zone and records the location delta, and
     * a weather change marks everything changed. If info is missing at that point, this throws.
     */
    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val locationDelta = (event as DeltaEvent).delta as LocationDelta
            if (locationDelta.all || locationDelta.info) {
                val info = location.info
                if (info == null) {
                    throw RuntimeException(
                        "info is null, id=${location.id}, resolvedId=${location.resolvedId}"
                    )
                }
                moment.setTimeZone(info.timeZone)
                moment.apply()
                requestDelta().location = locationDelta
            }
            if (locationDelta.weather != null) {
                requestDelta().all = true
            }
        }

    }

    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Built once, on the first assignment from init, and kept across later toggles.
            if (!this::moment.isInitialized) {
                moment = Moment()
                weather = MomentWeatherData()
                weatherController = MomentWeatherController(this, weather!!)
                astro = MomentAstro(this)
                day = MomentDay(this)
            }
            if (value) {
                val info = location.info
                if (info != null) {
                    moment.setTimeZone(info.timeZone)
                    moment.apply()
                }
            }
            weatherController!!.setEnabled(value)
            astro.setEnabled(value)
            day.setEnabled(value)
            // Disabling unsubscribes and returns without requesting a delta; enabling subscribes
            // and marks everything changed.
            if (!value) {
                location.onChange.remove(this.onLocationChange)
                return
            }
            location.onChange.add(this.onLocationChange)
            requestDelta().all = true
        }

    private var uin: Long
    private var validateAction: ValidateCall

    init {
        // ourCounter is shared by all instances, so each model gets its own uin for log messages.
        ourCounter += 1
        uin = ourCounter
        // validateAction must exist before isEnabled is set, because enabling calls requestDelta,
        // which invalidates it.
        validateAction = ValidateCall(validate, "MomentModel.validate(), name=$name, uin=$uin")
        this.isEnabled = true
    }

    fun apply() {
        this.validateAction.apply()
    }

    /**
     * Listeners are removed before disabling so no further event reaches them; collaborators are
     * disposed only if they were built.
     */
    fun dispose() {
        onChange.removeAll()
        this.isEnabled = false
        this.validateAction.cancel()
        validateAction.dispose()
        if (this::moment.isInitialized) {
            weatherController.dispose()
            weather.dispose()
            astro.dispose()
            day.dispose()
        }
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun isNight(): Boolean {
        return this.astro.isNight()
    }

    /**
     * Must run on the location's thread. Calls made before validation return the same delta, so
     * several changes merge into one onChange event.
     */
    fun requestDelta(): MomentModelDelta {
        location.threadController.assertThread()
        var delta = delta
        if (delta == null) {
            delta = MomentModelDelta()
            this.delta = delta
        }
        this.validateAction.invalidate()
        return delta
    }

    companion object {
        private var ourCounter: Long = 0
    }
}
