/*
 * Shows a dialog where the user reports whether it is raining, picks how long the report is kept,
 * and sends it. Tapping a weather button writes the choice straight into the shared user weather
 * cache from WeatherManager. Tapping the selected button again resets that cache and cancels the
 * report worker. The cache state at creation is copied into reportState so that cancelling the
 * dialog can put it back. Sending builds a WeatherReportRequest from the selection, the interval
 * and either the geolocation or the home location, then enqueues it with ReportWeatherWorker.
 * onCreateDialog must set rootView before inflateContent runs, and an orientation change rebuilds
 * the views from the fragment's fields.
 */
package yo.host.ui.weather

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.weather.cache.WeatherCache
import app.weather.cache.WeatherManager
import app.core.AppLog
import rs.lib.mp.Analytics
import rs.lib.mp.locale.Translator
import rs.lib.mp.time.TimeUtils
import yo.app.R
import yo.host.Host
import yo.host.settings.WeatherSettings.INSTANCE as WeatherSettings
import yo.host.ui.weather.view.WeatherTypeView
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherReportRequest
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager

class ReportWeatherDialogFragment : DialogFragment() {

    /**
     * Filled by inflateContent in a fixed order: index 0 is Rain and index 1 is No rain, which is
     * why overcast is derived as index == 0.
     */
    private val weatherButtons = mutableListOf<WeatherTypeView>()

    /**
     * Shared index into intervalLabels and intervalMillis, so both arrays must keep the same
     * length and order.
     */
    private var intervalIndex = 0

    private val intervalLabels = arrayOf(
        "15 ${Translator.translate("m")}", "30 ${Translator.translate("m")}", "1 ${Translator.translate("h")}"
    )

    /**
     * Millisecond values matching intervalLabels by position, for example 1800000 pairs with "30
     * m".
     */
    private val intervalMillis = arrayOf(
        900000L,
        1800000L,
        3600000L
    )

    /**
     * -1 means no weather button is selected, otherwise an index into weatherButtons; it outlives
     * re-inflation so the choice survives rotation.
     */
    private var selectedIndex = -1

    private lateinit var rootView: ViewGroup

    /**
     * Snapshot of the user cache taken in onCreate, copied back by onCancel to undo changes made
     * while the dialog was open.
     */
    private val reportState = WeatherCache()

    /**
     * Orientation at the last inflation; onConfigurationChanged rebuilds the layout only when the
     * new orientation differs.
     */
    private var lastOrientation = 0

    var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Becomes true only after sendReport has enqueued a request.
     */
    var sent = false

    /**
     * Highlights only the given button, clears the others and enables Send; selectedIndex comes
     * from the button's position in weatherButtons.
     */
    private fun selectWeatherButton(button: WeatherTypeView) {
        val newSelectedIndex = weatherButtons.indexOf(button)
        val oldSelectedIndex = selectedIndex
        selectedIndex = newSelectedIndex

        AppLog.log("ReportWeatherDialogFragment", "selectWeatherButton: $selectedIndex")
        for (b in weatherButtons) {
            if (b === button) {
                b.setHighLighted(true)
                sendButton.isEnabled = true

            } else {
                b.setHighLighted(false)
            }
        }
    }

    /**
     * Callers pass the currently selected button, so clearing just its highlight leaves every
     * button unhighlighted.
     */
    private fun deselectWeatherButton(button: WeatherTypeView) {
        button.setHighLighted(false)
        selectedIndex = -1
        sendButton.isEnabled = false
    }

    /**
     * Looked up on every access, so it always refers to the layout most recently inflated into
     * rootView; using it before rootView is set fails.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)


    private class DestroyCallback : Runnable {
        override fun run() {

        }
    }

    private val selectedIntervalMillis: Long
        get() = intervalMillis[intervalIndex]

    /**
     * Send stays disabled while selectedIndex is -1, so the check below guards against a call with
     * no selection.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val index = selectedIndex
        if (index < 0) {
            throw IllegalStateException("Selection must me positive or 0")
        }
        AppLog.log("ReportWeatherDialogFragment", "onSend: $index")
        val activity = activity ?: throw IllegalStateException("Required value was null.")
        val request = WeatherReportRequest()
        request.overcast = index == 0
        request.intervalMillis = selectedIntervalMillis
        // The count is raised before the request is built or enqueued, so it still grows if a
        // later step throws.
        WeatherSettings.reportCount = WeatherSettings.reportCount + 1L
        val app = Host.geti()
        val model = app.model
        val locationManager = model.locationManager
        request.time = TimeUtils.gmtNow()
        // With geolocation on, the measured position is sent and locationId is null; otherwise the
        // home location's stored position and elevation are used and its id is sent.
        if (locationManager.isGeoLocationEnabled) {
            val geoLocationInfo = locationManager.geoLocationInfo
            request.latitude = geoLocationInfo.latitude
            request.longitude = geoLocationInfo.longitude
            request.altitude = geoLocationInfo.altitude
            request.accuracy = geoLocationInfo.accuracy
            request.locationId = null
        } else {
            val locationId = locationManager.resolveHomeId()
            val info = LocationInfoCollection.geti().get(locationId)
            request.latitude = info.getEarthPosition().latitude.toDouble()
            request.longitude = info.getEarthPosition().longitude.toDouble()
            request.altitude = info.serverInfo.elevation
            // The home location has no measured accuracy, so NaN is sent instead of a number.
            request.accuracy = Float.NaN
            request.locationId = locationId
        }

        AppLog.log("ReportWeatherDialogFragment", "\n" +
            "gmt=" + TimeUtils.formatGmt(request.time) + "\n" +
            "lat=" + LocationManager.formatEarthCoordinateOrNull(request.latitude) + "\n" +
            "lon=" + LocationManager.formatEarthCoordinateOrNull(request.longitude) + "\n" +
            "altitude=" + LocationManager.formatEarthCoordinateOrNull(request.altitude) + "\n" +
            "accuracy=" + request.accuracy + "\n" +
            "locationId=" + request.locationId)
        ReportWeatherWorker.enqueue(activity, request)
        sent = true
    }

    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        // Choosing an item stores the new interval in settings and refreshes the label. The user
        // cache's expiration is not touched here; updateReportState applies the interval on the
        // next selection.
        builder.setSingleChoiceItems(intervalLabels, intervalIndex, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                intervalIndex = which
                WeatherSettings.keepWeatherMs = intervalMillis[intervalIndex]
                bindKeepWeatherSection()
                dialog.dismiss()
            }
        })
        builder.create().show()
    }

    /**
     * Safe to call repeatedly: it only rebinds the click listener and rewrites texts from
     * intervalIndex.
     */
    private fun bindKeepWeatherSection() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showIntervalDialog()
            }
        })
        val keepLabel = rootView.findViewById<TextView>(R.id.keep_weather_label)
        keepLabel.text = Translator.translate("Keep the weather for")
        val interval = rootView.findViewById<TextView>(R.id.keep_weather_interval)
        interval.text = intervalLabels[intervalIndex]
    }

    /**
     * Throws away the previous children of rootView and builds the layout again, then reapplies
     * selectedIndex. For example, after a rotation with selectedIndex 1, No rain is highlighted
     * and Send is enabled again.
     */
    private fun inflateContent() {
        val activity = activity ?: throw IllegalStateException("Required value was null.")
        lastOrientation = activity.resources.configuration.orientation
        rootView.removeAllViews()
        val androidViews = LayoutInflater.from(activity).inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(androidViews)
        val button = sendButton
        button.isEnabled = false
        button.text = Translator.translate("Send")
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // sendReport runs first, so if it throws, the checkbox setting is not saved and
                // the dialog stays open.
                sendReport()
                val showButtonCheck = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
                WeatherSettings.setShowReportButton(showButtonCheck.isChecked)
                val dialog = dialog
                // Dismissing, rather than cancelling, skips onCancel, so the sent report's cache
                // changes are kept.
                dialog?.dismiss()
            }
        })
        var textView = rootView.findViewById<TextView>(R.id.title)
        textView.text = Translator.translate("Rain or not?")
        textView = rootView.findViewById(R.id.summary)
        var summary: String = Translator.translate("Help YoWindow.")
        summary += " " + Translator.translate("What is the weather outside?")
        textView.text = summary
        // Cleared so that re-inflation does not keep stale views and the new buttons get indices 0
        // and 1 again.
        weatherButtons.clear()
        var button2 = rootView.findViewById<WeatherTypeView>(R.id.weather_1)
        button2.setIconResId(R.drawable.weather_icons_color_large_10)
        button2.setText(Translator.translate("Rain"))
        button2.setOnClickListener(RainButtonClickListener(button2, this))
        weatherButtons.add(button2)
        button2 = rootView.findViewById<WeatherTypeView>(R.id.weather_2)
        button2.setIconResId(R.drawable.weather_icons_color_large_03)
        button2.setText(Translator.translate("No rain"))
        button2.setOnClickListener(NoRainButtonClickListener(button2, this))
        weatherButtons.add(button2)
        val index = selectedIndex
        if (index != -1) {
            selectWeatherButton(weatherButtons[index])
        }
        // A stored interval that is not in the list falls back to the first one
        val storedIntervalIndex = intervalMillis.indexOf(WeatherSettings.keepWeatherMs)
        // Example: a stored value of 1800000 gives index 1, and the section shows "30 m".
        intervalIndex = if (storedIntervalIndex == -1) 0 else storedIntervalIndex
        bindKeepWeatherSection()
        var check = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
        check.text = Translator.format("Show \"{0}\" button", Translator.translate("Fix Weather"))
        val showReport = WeatherSettings.isShowReportButton(true)
        check.isChecked = showReport
        check.setOnCheckedChangeListener(ShowReportCheckListener(check))
    }

    /**
     * Writes the selection into the user cache only if it differs from what is cached or the cache
     * has expired. For example, if the cache is fresh and overcast and the user picks Rain (index
     * 0), nothing changes; picking No rain stores overcast false with the selected interval as its
     * expiration age.
     */
    private fun updateReportState() {
        if (selectedIndex == -1) return
        val overcast = selectedIndex == 0
        val cache = WeatherManager.getInstance().userCache
        if (cache.cache.conditions.isOvercast == overcast && !cache.isExpired) {
            return
        }
        cache.setExpirationAgeMs(selectedIntervalMillis)
        cache.setOvercast(overcast)
        cache.invalidate()
    }

    ///////////////////////////////// BUTTON LISTENERS ////////////////////////////////////

    private fun onWeatherButtonClick(button: WeatherTypeView) {
        // Tapping the already selected button makes newSelection false, which turns the selection
        // off.
        val index = weatherButtons.indexOf(button)
        val newSelection = index != selectedIndex
        AppLog.log("ReportWeatherDialogFragment", "onWeatherButtonClick: $index, selected=$newSelection")
        if (newSelection) {
            selectWeatherButton(button)
            updateReportState()
        } else {
            deselectWeatherButton(button)
            val cache = WeatherManager.getInstance().userCache
            // Undoing a selection clears the user report from the cache and cancels any queued
            // report work.
            cache.reset()
            val context = activity ?: throw IllegalStateException("Required value was null.")
            ReportWeatherWorker.cancel(context)
        }
    }

    /**
     * Both listeners only forward their button; what the click means comes from that button's
     * position in weatherButtons.
     */
    private class RainButtonClickListener(private val myButton: WeatherTypeView, fragment: ReportWeatherDialogFragment) :
        View.OnClickListener {
        private val fragment: ReportWeatherDialogFragment

        init {
            this.fragment = fragment
        }

        override fun onClick(view: View) {
            fragment.onWeatherButtonClick(myButton)
        }
    }

    private class NoRainButtonClickListener(private val myButton: WeatherTypeView, fragment: ReportWeatherDialogFragment) :
        View.OnClickListener {
        private val fragment: ReportWeatherDialogFragment

        init {
            this.fragment = fragment
        }

        override fun onClick(view: View) {
            fragment.onWeatherButtonClick(myButton)
        }
    }

    private class ShowReportCheckListener(private val myCheck: CheckBox) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        }
    }

    /**
     * Called only when the dialog is cancelled, for example with Back or a touch outside. When a
     * button is selected, the cache is rolled back to the snapshot taken in onCreate.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (selectedIndex != -1) {
            val cache = WeatherManager.getInstance().userCache
            cache.copyFrom(reportState)
            cache.invalidate()
        }
    }

    ////////////////////////////////// LIFECYCLE //////////////////////////////////////////////

    override fun onConfigurationChanged(newConfig: Configuration) {
        AppLog.log("ReportWeatherDialogFragment", "onConfigurationChanged")
        // Other configuration changes keep the current views; only an orientation change rebuilds
        // them through inflateContent.
        if (lastOrientation != newConfig.orientation) {
            inflateContent()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.logEvent("ugc_weather_dialog_open", null)
        val cache = WeatherManager.getInstance().userCache
        // A cache that has not expired preselects the matching button: not overcast selects index
        // 1 (No rain), overcast selects index 0 (Rain).
        if (!cache.isExpired) {
            selectedIndex = if (!cache.cache.conditions.isOvercast) 1 else 0
        }
        // Taken whether or not the cache has expired, so onCancel always has a state to restore.
        reportState.copyFrom(cache)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        AppLog.log("ReportWeatherDialogFragment", "onCreateDialog")
        val activity = activity ?: throw IllegalStateException("Required value was null.")
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        // A plain FrameLayout container lets inflateContent swap the dialog's contents without
        // creating a new dialog.
        rootView = FrameLayout(activity)
        inflateContent()
        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog: Dialog = builder.create()
        val window = dialog.window
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
        window?.clearFlags(FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onDestroy() {
        AppLog.log("ReportWeatherDialogFragment", "onDestroy:")
        Handler().post(DestroyCallback())
        super.onDestroy()
    }

    override fun onDestroyView() {
        AppLog.log("ReportWeatherDialogFragment", "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The external listener is told after the fragment's own dismiss handling has run.
        if (dismissListener != null) {
            dismissListener!!.onDismiss(dialog)
        }
        AppLog.log("ReportWeatherDialogFragment", "onDismiss")
    }
}
