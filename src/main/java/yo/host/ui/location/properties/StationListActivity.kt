/*
 * Shows a list of weather stations near a location and returns the user's pick to the calling
 * activity. doCreate reads the location and coordinates from the intent, adds a default row at
 * index 0 and, when both coordinates are present, calls loadStations, whose finish listener fills
 * the adapter from the server's station array. As rows are drawn, the adapter's getView starts a
 * current-weather download for each row, tracked in weatherLoadTaskMap under a provider_station
 * key. onWeatherLoadFinish then writes temperature, icon and data age back into the matching row.
 * A tap puts the provider, station id and station JSON into the result intent and finishes, and
 * doDestroy detaches and cancels any weather downloads still pending.
 */
package yo.host.ui.location.properties

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlinx.serialization.json.JsonObject

import app.core.AppLog

import app.weather.service.data.server.YoServer
import app.weather.cache.MomentWeatherData
import app.weather.cache.WeatherDownloadTask
import app.weather.cache.WeatherRequest
import app.weather.cache.temperature
import kotlinx.serialization.json.jsonObject

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeUtils
import rs.lib.util.StringUtil

import yo.app.R
import yo.host.App
import app.core.ui.BaseActivity
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.widget.IconStyler

class StationListActivity : BaseActivity<Fragment>(App.geti().controller) {
	/**
	 * Read from EXTRA_IS_NIGHT and passed to the icon picker, so every row uses the same day or
	 * night icon set.
	 */
	private var isNight = false
	private lateinit var errorView: View
	/**
	 * Stays NaN unless the intent supplies it; doCreate skips the station request when either
	 * coordinate is NaN.
	 */
	private var latitude = Double.NaN
	private var longitude = Double.NaN
	private lateinit var info: LocationInfo
	private lateinit var locationId: String

	private lateinit var progressContainer: LinearLayout
	private lateinit var listView: ListView
	var stationsLoadTask: JsonDownloadTask? = null
	private lateinit var retryButton: Button
	private lateinit var adapter: Adapter
	private val currentWeather = MomentWeatherData()
	private val weatherIconPicker = WeatherIconPicker()
	/**
	 * Keyed by "provider_station" (for example "metar_abc"), so each row gets at most one download
	 * in flight at a time; doDestroy cancels whatever is left.
	 */
	private val weatherLoadTaskMap = HashMap<String, WeatherDownloadTask>()


	private fun hideContent() {
		listView.visibility = View.GONE
	}

	/**
	 * Cancels any earlier station request before building a new one, so a retry never leaves two
	 * finish listeners racing to fill the list.
	 */
	private fun loadStations() {
		val task = stationsLoadTask
		task?.cancel()
		val url = "${YoServer.url}/weather"
		val b = StringBuilder(url)
		b.append("?request=station_list")
		b.append("&lat=${LocationManager.formatEarthCoordinateOrNull(latitude)}")
		b.append("&lon=${LocationManager.formatEarthCoordinateOrNull(longitude)}")
		b.append("&output=json&format=2")
		b.append("&cid=")
		b.append(YoServer.clientId)
		val params = YoServer.params
		val names = params.keys()
		// Each extra server parameter is appended as "&name=value", or as a bare "&name" when its
		// value is null.
		for (name in names) {
			val jsonValue = params.get(name)
			if (jsonValue != null) {
				b.append("&")
				b.append(name)
				b.append("=")
				b.append(jsonValue)
			} else {
				b.append("&")
				b.append(name)
			}
		}
		hideContent()
		progressContainer.visibility = View.VISIBLE
		val downloadTask = JsonDownloadTask(b.toString())
		downloadTask.forceReload = true
		downloadTask.onFinishSignal.add(onStationsLoadFinish)
		downloadTask.start()
		stationsLoadTask = downloadTask
	}

	/**
	 * On error it hides the spinner, shows the error view and wires Retry to hide that view and
	 * call loadStations again. On success it detaches itself, drops the task reference and adds
	 * one row per distinct station.
	 */
	private val onStationsLoadFinish: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			val e = event as TaskEvent
			val task = checkNotNull(stationsLoadTask)
			progressContainer.visibility = View.GONE
			val error = task.error
			if (error != null) {
				AppLog.log("""
    onLoadFinish(), error...
    ${error.details}
    """.trimIndent())
				// Consuming the event marks the error as handled here.
				e.consume()
				errorView.visibility = View.VISIBLE
				retryButton.setOnClickListener {
					errorView.visibility = View.GONE
					loadStations()
				}
				return
			}
			stationsLoadTask?.onFinishSignal?.remove(this)
			stationsLoadTask = null
			if (task.isCancelled) {
				return
			}
			var indexToFocus = -1
			var currentId: String? = null
			val currentStationInfo = info.getStationInfo()
			if (currentStationInfo != null) {
				currentId = currentStationInfo.id
			}
			// Duplicates are detected on the raw id, before the "pws:" prefix is added. So a
			// second entry with the same id is skipped even if its type differs.
			val addedIds = HashSet<String?>()
			val stationsArray = JsonHelper.getArray(checkNotNull(task.json).jsonObject, "station")
			if (stationsArray != null) {
				for (i in 0 until stationsArray.size) {
					val stationObject = stationsArray[i]
					val stationJson = stationObject as JsonObject
					val id = JsonHelper.getString(stationJson, "id")
					if (addedIds.contains(id)) {
						continue
					}
					addedIds.add(id)
					val name = JsonHelper.getString(stationJson, "name")
					val isPws = StringUtil.equals(JsonHelper.getString(stationJson, "type"), "pws")
					val itemTitle = if (isPws) name else "${RsLocale.get("Airport")} $name"
					// personal weather stations are told apart by a "pws:" prefix
					val itemId = if (isPws) "pws:$id" else id
					if (currentId != null && StringUtil.equals(currentId, itemId)) {
						// The row is about to be appended, so the current count is its index. The
						// default row sits at 0, so the first station is 1.
						indexToFocus = adapter.count
					}
					var item = Item(itemId, itemTitle)
					item.summary = id
					item.json = stationJson
					adapter.add(item)
				}
			}
			showContent()
			// Selection is posted so it runs after the list has laid out the new rows.
			listView.post {
				if (indexToFocus != -1) {
					listView.setSelection(indexToFocus)
				}
			}
		}
	}

	/**
	 * Results for keys no longer in the map are ignored, for example after doDestroy has cleared
	 * it. A failed load still reaches updateItemWithWeather with null JSON so the row stops
	 * showing progress.
	 */
	private val onWeatherLoadFinish: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			val loadTask = (event as TaskEvent).task as WeatherDownloadTask
			val request = loadTask.request
			val id = request.providerId + "_" + request.stationId
			if (!weatherLoadTaskMap.containsKey(id)) {
				return
			}
			weatherLoadTaskMap.remove(id)
			if (!loadTask.isSuccess) {
				updateItemWithWeather(request.providerId, request.stationId, null)
				return
			}
			val json = checkNotNull(loadTask.json).jsonObject
			val weatherJson = JsonHelper.getJsonObject(json, "weather")
			updateItemWithWeather(request.providerId, request.stationId, weatherJson)
		}
	}

	private val onItemClick = object : AdapterView.OnItemClickListener {
		override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			val item = checkNotNull(adapter.getItem(position))
			onStationSelected(item)
		}
	}

	/**
	 * The default row asks for the location's resolved default provider with no station, giving a
	 * key such as "provider_null". Any other row asks the "metar" provider for its own id.
	 */
	private fun loadWeather(item: Item) {
		AppLog.logf(LOG_TAG, "loadWeather: item=%s", item.title)
		val providerId: String
		var stationId: String?
		if (StringUtil.equals(item.id, ID_DEFAULT)) {
			providerId = checkNotNull(App.geti().model.locationManager.resolveDefaultProviderId(locationId, "current"))
			stationId = null
		} else {
			providerId = "metar"
			stationId = item.id
		}
		val id = "${providerId}_${stationId}"
		if (weatherLoadTaskMap.containsKey(id)) {
			return
		}
		val request = WeatherRequest(locationId, "current", providerId)
		request.citem = "stationsList"
		request.manual = true
		if (!TextUtils.isEmpty(stationId)) {
			request.stationId = stationId
		}
		val loadTask = WeatherDownloadTask(request)
		loadTask.onFinishSignal.add(onWeatherLoadFinish)
		weatherLoadTaskMap[id] = loadTask
		// Set before start so later getView calls for this row do not request again, even after a
		// failed load leaves it without a temperature.
		item.requestSent = true
		loadTask.start()
	}

	/**
	 * The default row puts null provider and station extras into the result. Other rows put
	 * "metar" and the row id, which may carry the "pws:" prefix, plus the station JSON as a
	 * compact string.
	 */
	private fun onStationSelected(item: Item) {
		val intent = Intent()
		intent.setClass(this, StationListActivity::class.java)
		val isDefaultSelected = StringUtil.equals(item.id, ID_DEFAULT)
		val providerId: String?
		val stationId: String?
		if (isDefaultSelected) {
			providerId = null
			stationId = null
		} else {
			providerId = "metar"
			stationId = item.id
		}
		intent.putExtra(EXTRA_PROVIDER_ID, providerId)
		intent.putExtra(EXTRA_STATION_ID, stationId)
		val json = item.json
		if (json != null) {
			intent.putExtra(EXTRA_STATION_JSON, JsonHelper.toCompactString(json))
		}
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	/**
	 * Below SDK 11 this returns null and leaves view creation to the inflater. From 11 on it
	 * defers to the base class.
	 */
	@SuppressLint("NewApi", "ObsoleteSdkInt")
	public override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
		if (Build.VERSION.SDK_INT >= 11) {
			return super.onCreateView(parent, name, context, attrs)
		}
		return null
	}

	internal fun showContent() {
		listView.visibility = View.VISIBLE
	}

	/**
	 * Starts from the default row at index 0 and, when a provider is given, scans rows 1 onward
	 * for an id equal to stationId. If none matches, the result lands on the default row.
	 */
	private fun updateItemWithWeather(providerId: String?, stationId: String?, json: JsonObject?) {
		AppLog.logf(LOG_TAG, "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, json != null)
		var item = checkNotNull(adapter.getItem(0))

		if (!TextUtils.isEmpty(providerId)) {
			val n = adapter.count
			for (i in 1 until n) {
				val candidate = checkNotNull(adapter.getItem(i))
				if (candidate.id == stationId) {
					item = candidate
					break
				}
			}
		}
		item.loadingWeatherFinished = true
		val postfix = IconStyler.getDefaultIcon(null)
		item.temperature = null
		// The icon id is the style offset from IconStyler added to an icon value; with no data the
		// row shows the unsupported icon.
		item.iconResId = WeatherIcon.UNSUPPORTED + postfix
		if (json != null) {
			currentWeather.readJson(json)
			item.temperature = temperature(currentWeather, false)
			item.iconResId = postfix + weatherIconPicker.pickForDayTime(currentWeather, isNight)
			val updateTime = currentWeather.updateTime.longValue
			// The age is in seconds, so an update 90000 ms ago gives formatDuration(90). A zero
			// update time is logged instead of shown.
			if (updateTime.toDouble() != 0.0) item.ageSecondsText = TimeFormat.formatDuration((TimeUtils.now() - updateTime) / 1000)
			else AppLog.severe("StationsListActivity, updateTime is null")
		}
		adapter.notifyDataSetChanged()
	}

	/**
	 * One list row. The fields set by updateItemWithWeather and loadWeather drive the spinner, the
	 * icon and the one-request-per-row rule in getView.
	 */
	private class Item(var id: String?, var title: String?) {
		var summary: String? = null
		var json: JsonObject? = null
		/**
		 * Holds the icon offset plus the picked icon value, not a plain resource lookup.
		 */
		var iconResId = 0
		var temperature: String? = null
		var loadingWeatherFinished = false
		var requestSent = false
		var ageSecondsText: String? = null

	}

	private inner class Adapter(context: Context, private val myResource: Int, objects: MutableList<Item>) :
		ArrayAdapter<Item>(context, myResource, objects) {
		private val myInflater: LayoutInflater

		init {
			myInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		}

		/**
		 * Binding also acts as the weather trigger: a row with no temperature whose request has
		 * not been sent starts loadWeather, so weather is fetched only for rows that actually get
		 * drawn.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var convertView = convertView
			convertView = convertView ?: myInflater.inflate(myResource, parent, false)
			val item = checkNotNull(getItem(position))
			val titleView = convertView.findViewById<TextView>(R.id.title)
			titleView.text = item.title
			val summaryView = convertView.findViewById<TextView>(R.id.summary)
			val hasSummary = item.summary != null
			// A non-null summary shows the station id. When the data age is known it is appended
			// in parentheses, for example "id (5 min)".
			summaryView.visibility = if (hasSummary) View.VISIBLE else View.GONE
			if (hasSummary) {
				val summary = item.summary
				summaryView.text = if (item.ageSecondsText != null) "$summary (${item.ageSecondsText})" else summary
			}
			val iconView = convertView.findViewById<ImageView>(R.id.weather_icon)
			val temperatureView = convertView.findViewById<TextView>(R.id.temperature)
			val progressView = convertView.findViewById<ProgressBar>(R.id.progress)
			val loadingFinished = item.loadingWeatherFinished
			// The spinner stays until a load finishes, whether or not it succeeded.
			progressView.visibility = if (loadingFinished) View.GONE else View.VISIBLE
			val hasWeather = !TextUtils.isEmpty(item.temperature)
			temperatureView.visibility = if (hasWeather) View.VISIBLE else View.GONE
			iconView.visibility = if (hasWeather) View.VISIBLE else View.GONE
			if (hasWeather) {
				temperatureView.text = item.temperature
				iconView.setImageResource(item.iconResId)
			} else {
				if (!item.requestSent) {
					loadWeather(item)
				}
			}
			convertView.setTag(item)
			return convertView
		}

	}

	/**
	 * The default row is added before any station request, which keeps it at index 0 as the focus
	 * index and updateItemWithWeather expect. Without both coordinates, the list shows only that
	 * row.
	 */
	override fun doCreate(savedInstanceState: Bundle?) {
		setContentView(R.layout.station_list)
		isNight = intent.getBooleanExtra(EXTRA_IS_NIGHT, false)
		latitude = intent.getDoubleExtra(EXTRA_LATITUDE_ID, Double.NaN)
		longitude = intent.getDoubleExtra(EXTRA_LONGITUDE_ID, Double.NaN)
		// The location id is required, and the LocationInfo looked up from it supplies the title
		// and the currently chosen station.
		locationId = checkNotNull(intent.getStringExtra(EXTRA_LOCATION_ID))
		info = LocationInfoCollection.geti()[locationId]
		title = "${info.name} / ${RsLocale.get("Weather station")}"
		val actionBar = supportActionBar
		checkNotNull(actionBar).setDisplayHomeAsUpEnabled(true)
		val adapter = Adapter(this, R.layout.station_item_layout, ArrayList())
		val listView = findViewById<ListView>(R.id.station_list)
		listView.adapter = adapter
		listView.onItemClickListener = onItemClick
		this.listView = listView
		val progressContainer = findViewById<LinearLayout>(R.id.progress_container)
		this.progressContainer = progressContainer
		val errorView = findViewById<View>(R.id.errorView)
		errorView.visibility = View.GONE
		val errorLabelView = errorView.findViewById<TextView>(R.id.label)
		errorLabelView.text = RsLocale.get("Error")
		this.errorView = errorView
		val retryButton = findViewById<Button>(R.id.retryButton)
		retryButton.text = RsLocale.get("Retry")
		this.retryButton = retryButton
		val defaultItem = Item(ID_DEFAULT, RsLocale.get("Default"))
		defaultItem.summary = RsLocale.get("We recommend")
		adapter.add(defaultItem)
		if (!java.lang.Double.isNaN(latitude) && !java.lang.Double.isNaN(longitude)) {
			loadStations()
		}
		this.adapter = adapter
	}

	/**
	 * Each listener is removed before its task is cancelled, so no finish callback reaches this
	 * destroyed activity.
	 */
	override fun doDestroy() {
		val keyIt = weatherLoadTaskMap.keys.iterator()
		while (keyIt.hasNext()) {
			val providerId = keyIt.next()
			val loadTask = checkNotNull(weatherLoadTaskMap[providerId])
			loadTask.onFinishSignal.remove(onWeatherLoadFinish)
			loadTask.cancel()
		}
		weatherLoadTaskMap.clear()
	}

	/**
	 * The EXTRA keys name both the inputs read in doCreate and the result extras set in
	 * onStationSelected.
	 */
	companion object {
		const val LOG_TAG = "StationListActivity"
		const val EXTRA_PROVIDER_ID = "extraProviderId"
		const val EXTRA_STATION_ID = "extraStationId"
		const val EXTRA_STATION_JSON = "extraStationJson"
		const val EXTRA_IS_NIGHT = "extraIsNight"
		const val EXTRA_LATITUDE_ID = "extraLatitudeId"
		const val EXTRA_LONGITUDE_ID = "extraLongitudeId"
		const val EXTRA_LOCATION_ID = "extraLocationId"
		/**
		 * Marks the default row. Both loadWeather and onStationSelected compare against it to pick
		 * the provider and extras.
		 */
		private const val ID_DEFAULT = ""
	}
}
