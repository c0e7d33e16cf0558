/*
 * Moves an ArmatureBody-backed figure through the landscape, keeping its animation rate and
 * velocities in step with speed, scale and direction, tinting it by stage lighting at its depth,
 * and answering taps with an optional script call and positioned sound. The constructor attaches
 * to the street life's view and projector when the context has one, otherwise to the landscape
 * view. doAdded subscribes to stage-model changes and taps, and doRemoved undoes both. setBody
 * must run before the creature is added, because doAdded calls updateLight, which reads the
 * lateinit myBody.
 */
package yo.lib.gl.town.creature

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import core.android.platform.display.DisplayUtil
import rs.lib.pixi.RsMotionEvent
import rs.lib.mp.event.Signal

import rs.lib.mp.display.DisplayEvent
import rs.lib.mp.display.autoSizeAndHitArea
import rs.lib.gl.interaction.TapListener
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.util.ArrayUtil

import app.weather.cache.MomentWeatherData
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.street.StreetLife

open class Creature(context: CreatureContext) : LandscapeActor(context.streetLife?.view ?: context.landscapeView, DisplayContainer()) {

    @JvmField
    var autoDisposeOnExit: Boolean = false
    protected lateinit var myBody: ArmatureBody
    @JvmField
    var profileProjection: Boolean = false
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var vectorScale: Float = 0.toFloat()
    @JvmField
    val onExit = Signal<DisplayEvent>()
    private var mySpeed = 1.0f
    /**
     * NaN until setPreferredSpeed is called; it is only stored here and never applied to mySpeed.
     */
    private var myPreferredSpeed = Float.NaN
    @JvmField
    var targetSpeed = Float.NaN
    @JvmField
    var acceleration = Float.NaN
    /**
     * Used as a multiplier in both the animation time scale and vz, and as the dividend against
     * animationZSpeed in vz.
     */
    @JvmField
    var animationXSpeed = 1f
    @JvmField
    var animationZSpeed = 1f
    private var myIdentityScale = 1f
    @JvmField
    var tapVolumeFactor = 0.1f
    protected var myTempPoint: Point = Point()
    private val myTapListener = TapListener()
    /**
     * Assigned only when the context supplies a street life; makeTapSound reads it, so tap sounds
     * need that context.
     */
    lateinit var streetLife: StreetLife
        protected set
    @JvmField
    protected var myTestWeather: MomentWeatherData? = null

    init {
        setMyInteractive(true)
        val streetLife = context.streetLife
        if (streetLife != null) {
            this.streetLife = streetLife
            setProjector(streetLife.projector)
        }
        val weather = context.weather
        if (weather != null) {
            myTestWeather = weather
        }
        setZOrderUpdateEnabled(true)
    }

    val body: ArmatureBody
        get() = myBody
    val identityScale: Float
        get() = myIdentityScale
    val preferredSpeed: Float
        get() = myPreferredSpeed
    val speed: Float
        get() = mySpeed

    override fun getScale(): Float {
        return super.getScale()
    }

    /**
     * Velocities and the animation rate all depend on scale, so each is recomputed after the base
     * setter.
     */
    override fun setScale(f: Float) {
        super.setScale(f)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    private fun updateTimeScale() {
        // abs keeps the rate positive when scale is negative; e.g. speed 1, animationXSpeed 1,
        // scale -0.5, density 2 gives 1*1/0.5/2 = 1.
        val timeScale = mySpeed * animationXSpeed / abs(scale) / DisplayUtil.density
        myBody.setTimeScale(timeScale)
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.getStageModel().onChange.add(handleStageModelChange)
        autoSizeAndHitArea()
        myTapListener.add(this, onTap)
        updateLight()
    }

    override fun doDispose() {
        // Detaches from the parent before script and body teardown.
        parent?.removeChild(this)
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        myBody.dispose()
        // Unhooked after dispose, so doArmatureChange cannot fire for this creature again.
        myBody.onArmatureChange.remove(onArmatureChange)
        super.doDispose()
    }

    override fun doRemoved() {
        landscapeView.getStageModel().onChange.remove(handleStageModelChange)
        myTapListener.remove()
        super.doRemoved()
    }

    /**
     * Disposes the creature when autoDisposeOnExit is set, otherwise dispatches the exit event.
     */
    open fun exited() {
        if (autoDisposeOnExit) {
            dispose()
            return
        }
        val event = DisplayEvent(EVENT_EXIT, this)
        onExit.dispatch(event)
    }

    override fun getDirection(): Int {
        return super.getDirection()
    }

    /**
     * Changing direction updates the z speed.
     */
    override fun setDirection(sign: Int) {
        super.setDirection(sign)
        updateZSpeed()
    }

    /**
     * Sets the identity scale and applies it as the actor scale.
     */
    fun setIdentityScale(identityScale: Float) {
        // The early return means an unchanged identity scale does not reapply it, even if setScale
        // has changed the scale since.
        if (myIdentityScale == identityScale) return
        myIdentityScale = identityScale
        scale = identityScale
    }

    fun setPreferredSpeed(value: Float) {
        if (myPreferredSpeed == value) return
        myPreferredSpeed = value
    }

    fun setBody(value: ArmatureBody) {
        myBody = value
        value.onArmatureChange.add(onArmatureChange)
    }

    fun setSpeed(value: Float) {
        if (mySpeed == value) return
        mySpeed = value
        updateTimeScale()
    }

    protected fun makeTapSound() {
        val soundPool = landscapeView.getYostage().getSoundPool()
        val tapSoundNames = tapSoundNames
        if (soundPool == null || tapSoundNames == null) {
            return
        }
        val channel = soundPool.createChannel("yolib/" + ArrayUtil.pick(tapSoundNames))
        // Maps screen x from 0..width to -1..1, so the left edge pans -1 and the right edge +1;
        // values off screen are clamped below.
        var pan = (getScreenX() / landscapeView.getWidth() * 2 - 1).toFloat()
        var volume = 4 * tapVolumeFactor
        if (!java.lang.Float.isNaN(streetLife.identityVolumeZ)) {
            // Volume falls with the square of depth relative to identityVolumeZ: factor 0.1 gives
            // 0.4, and with identityVolumeZ 100 and worldZ 200 it becomes 0.4*10000/40000 = 0.1.
            // Nearer creatures get louder, but the result is capped at 1.
            volume *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (myWorldZ * myWorldZ)
        }
        pan = max(-1.0f, pan)
        channel.pan = min(1.0f, pan)
        volume = max(0.0f, volume)
        channel.volume = min(1.0f, volume)
        channel.play()
    }

    private val onTap = object : TapListener.Callback() {
        override fun handle(e: RsMotionEvent) {
            val script = script
            // The script is told about the tap before the subclass hook doTap runs.
            if (script is CreatureScript) {
                script.tap()
            }
            doTap(e)
        }
    }

    private val handleStageModelChange = EventListener<Event> { e ->
        onStageModelChange(e as DeltaEvent)
    }

    protected open fun doTap(e: RsMotionEvent) {

    }

    protected open fun onStageModelChange(e: DeltaEvent) {
        // Stage changes can arrive after disposal, when the body may no longer be usable.
        if (isDisposed) return
        val delta = e.delta as YoStageModelDelta
        // Only full or light-related deltas retint the body; other stage changes are ignored.
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    protected fun updateLight() {
        // The stage model looks up colour transforms by depth in meters, so pixel z is converted
        // first.
        val zMeters = worldZ / landscapeView.getPixelsPerMeter()
        val colorTransform = myBody.display.requestColorTransform()
        landscapeView.getStageModel().findColorTransform(colorTransform, zMeters)
        myBody.display.applyColorTransform()
    }

    fun updateXSpeed() {
        // For example, speed 2, zScale 0.5 and direction -1 give vx = -1.
        val step = speed * zScale * directionSign
        vx = step
    }

    fun updateZSpeed() {
        // For example, speed 1, animationXSpeed 2, animationZSpeed 4 and direction 1 give vz =
        // 0.5.
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }

    private val onArmatureChange = EventListener<Any?> {
        doArmatureChange()
    }

    protected open fun doArmatureChange() {

    }

    companion object {
        const val EVENT_EXIT = "exit"
        @JvmField
        var ourNameCounter = 0
    }
}
