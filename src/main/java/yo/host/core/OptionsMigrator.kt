/*
 * Loads the app's saved options JSON into the location, unit-system, widget and weather models at
 * start-up, and writes those models back as they change. init runs readFromOptions once; it may
 * move legacy location entries out of the "locations" array, loads the recent and favorite lists,
 * falls back to a default home, applies units, widgets and weather, and then purges unused
 * locations. subscribe attaches listeners that rewrite the matching options nodes later. Options
 * holds org.json objects while the models use kotlinx JsonObject, so data crosses between them by
 * stringifying and reparsing. updateLandscapeReferences renames landscape ids everywhere they are
 * stored.
 */
package yo.host.core

import android.text.TextUtils
import app.weather.ids.LocationIds
import app.weather.cache.WeatherManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.core.AppLog
import lib.android.ReadOptions
import core.lib.RsSystemContext
import app.json.JsonUtil
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.ThrowableUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.units.MeasureFormatter
import rs.lib.mp.units.UnitSystem
import rs.lib.util.RsUtil
import yo.host.App as Host
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.database.LocationRepository
import yo.lib.model.repository.Options
import yo.lib.model.repository.YoRepository
import yo.wallpaper.gallery.GallerySettings
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Keeps the AppConfig it is given, which provides the location manager, the widgets and the
 * location ids in use; every other collaborator is reached through a singleton accessor.
 */
class OptionsMigrator(myModel: AppConfig) {
    private val model: AppConfig = myModel

    /**
     * Runs on the options' onBeforeSave event, so the unit system and widgets are written into the
     * options JSON only just before a save, not on every change to them.
     */
    private val beforeSaveListener = EventListener<Event> { _: Event -> saveOptions() }

    /**
     * Fires when the location manager changes: it must run on the main thread, and it rewrites the
     * favorite and recent nodes before dropping the legacy node.
     */
    private val locationChangeListener =
        EventListener<Event> { _: Event ->
            RsSystemContext.geti().mainThreadController.checkThread()
            saveLocations()
            dropLocationsNode()
            // After the options JSON has been edited, the writable options are invalidated.
            Options.getWrite().invalidate()
        }

    /**
     * Kept as a field so that subscribe attaches this same instance to the weather change event.
     */
    private val weatherListener: EventListener<Event> = WeatherSaveListener()

    /**
     * Fires when the location collection changes; locations are not written here, so the only
     * effect is removing the legacy "locations" node from the options.
     */
    private val collectionChangeListener = EventListener<Event> { _: Event ->
        RsSystemContext.geti().mainThreadController.checkThread()
        dropLocationsNode()
        Options.getWrite().invalidate()
    }

    /**
     * Removes the legacy "locations" node; the check is made on the read options and the removal
     * on the write options, and nothing happens when the node is absent.
     */
    private fun dropLocationsNode() {
        val options = Options.getRead()
        if (JsonUtil.getObject(options.json,  "locations") != null) {
            AppLog.logTagged("Options", "handleLocationInfosUpdate: dropping locations node")
            val optionsWrite = Options.getWrite()
            JsonUtil.remove(optionsWrite.json, "locations")
        }
    }

    /**
     * Removes from memory and from the database every location whose normalized id is not among
     * model.getAllLocationIds(). For example, with collection keys A, B and C and only A in use, B
     * and C are purged, unless one of them normalizes to the same id as 2640729.
     */
    private fun purgeUnusedLocations() {
        val usedRemoteIds = model.getAllLocationIds()
        val locationInfoCollection = LocationInfoCollection.geti()
        val locationInfos = locationInfoCollection.map
        var purgeIds = ArrayList<String>()
        for (locationId in locationInfos.keys) {
            // Ids are normalized before comparing, so a key with a prefix and one without it are
            // treated as the same location.
            val id = LocationIds.normalizeId(locationId)
            if (usedRemoteIds.contains(id)) continue
            // The id 2640729 is never purged; useDefaultHome assigns this id as the home, so its
            // entry has to stay in the collection.
            if (LocationIds.normalizeId("2640729") == LocationIds.normalizeId(id)) continue
            purgeIds.add(id)
        }
        AppLog.logFormat("Options", "purgeLocations: unused %d of %d", purgeIds.size, locationInfos.size)

        // An early return skips both the collection and the database work when nothing is unused.
        if (purgeIds.isEmpty()) return

        for (id in purgeIds) {
            // purgeIds holds normalized ids, but the map is looked up by the stripped key; if no
            // entry exists under that key, the cast to the non-null LocationInfo throws.
            val key = LocationIds.stripPrefix(id)
            val locationInfo = locationInfos[key] as LocationInfo
            AppLog.log("location purged, id=$key")
            locationInfoCollection.remove(locationInfo)
            // The check runs after the removal: if the removed entry's server id is gn:2640729, an
            // exception stops the purge before the database step is reached.
            if (locationInfo.serverInfo.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }

        val repository = YoRepository.geti()
        // The database rows are removed with the same normalized ids, and only after every
        // in-memory removal has succeeded.
        repository.locationRepository.removeEntities(purgeIds)
    }

    /**
     * Performs the start-up load in a fixed order. Locations have to exist before recent and
     * favorite ids are read, the home id is checked only after the location controller has
     * started, and the purge runs last, once every list that can reference a location has been
     * loaded.
     */
    private fun readFromOptions() {
        try {
            val migrationFromOptionsNeeded = LocationRepository.migrationFromOptionsNeeded()
            AppLog.logFormat("Options", "readFromOptions: migrate locations from options %b", migrationFromOptionsNeeded)
            if (migrationFromOptionsNeeded) {
                // Legacy entries are first put into LocationInfoCollection by
                // migrateLocationsFromOptions and then stored in the database by the repository.
                migrateLocationsFromOptions()
                val repository = YoRepository.geti()
                repository.locationRepository.storeLocationInfosToDb()
            }
            readRecentAndFavoriteLocations()
            // The home id is resolved after the recent and favorite lists have been applied,
            // because it is read from the location manager.
            val homeId = model.locationManager.resolveHomeId()
            val controller = Host.geti().locationController
            controller.start()
            // If the collection has no entry for the home id, the id is recorded as a custom key,
            // a non-fatal error is reported, and the default home is used instead.
            if (LocationInfoCollection.geti().getOrNull(homeId) == null) {
                ErrorReporter.setCustomKey("homeId", homeId)
                ErrorReporter.report(IllegalStateException("homeInfo is null, Oxford assigned"))
                useDefaultHome()
            }
            applyUnitSystem()
            applyWidgets()
            applyWeather()
            purgeUnusedLocations()
        } catch (e: JSONException) {
            // JSONException is checked in Java, so it is wrapped here and init fails with an
            // unchecked exception.
            throw RuntimeException(e)
        }
    }

    /**
     * Builds a LocationInfo for each entry in the options' "locations/location" array and puts it
     * into LocationInfoCollection. The method runs in two passes so that a district's city can be
     * looked up among all of the entries, whatever order they come in.
     */
    private fun migrateLocationsFromOptions() {
        val options = Options.getRead()        
        // The path reaches the "location" array nested inside the "locations" object; null means
        // that the node or the array is missing.
        var locations = JsonUtil.getArray(options.json, "locations/location")
        // When there is no stored array, the built-in JSON below is parsed and its "location"
        // array is migrated instead.
        if (locations == null) {
            val sample =
                "{\n" +
                    "\t\t\"location\" :[\n" +
                    "\t\t{\n" +
                    "         \"landscape\": \"com.yowindow.town\",\n" +
                    "\t\t  \"demo\": \"true\",\n" +
                    "         \"server\": {\n" +
                    "             \"id\": \"gn:3067696\",\n" +
                    "             \"name\": \"Prague\",\n" +
                    "             \"path\": \"3077311/3067695/3067696\",\n" +
                    "             \"latitude\": \"50.09\",\n" +
                    "             \"longitude\": \"14.42\",\n" +
                    "             \"e_time_zone\": \"2:00\",\n" +
                    "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                    "             \"icao_id\": \"LKKB\",\n" +
                    "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "            \"server\": {\n" +
                    "\"icao_distance\": \"1.82548\",\n" +
                    "\"id\": \"5128581\",\n" +
                    "\"latitude\": \"40.71\",\n" +
                    "\"longitude\": \"-74.01\",\n" +
                    "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                    "\"p\": \"8175133\",\n" +
                    "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                    "\"elevation\": \"57\",\n" +
                    "\"e_time_zone\": \"-5:00\",\n" +
                    "\"path\": \"6252001/5128638/5128581\",\n" +
                    "\"landscapes\": {\n" +
                    "\"l\": [\n" +
                    "{\n" +
                    "\"id\": \"640\",\n" +
                    "\"name\": \"Empire State Building\",\n" +
                    "\"v\": \"9\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"150\",\n" +
                    "\"name\": \"Liberty Statue\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"203\",\n" +
                    "\"name\": \"Lower Manhattan\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"geoname_id\": \"5128581\",\n" +
                    "\"name\": \"New York skyline\",\n" +
                    "\"id\": \"204\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"210\",\n" +
                    "\"name\": \"Brooklyn Bridge\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"147\",\n" +
                    "\"name\": \"Chrysler Building\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "}\n" +
                    "]\n" +
                    "},\n" +
                    "\"country_name\": \"United States\",\n" +
                    "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                    "\"name\": \"New York\",\n" +
                    "\"icao_id\": \"KJRB\"\n" +
                    "}\n" +
                    "\t\t  },\n" +
                    "         {\n" +
                    "             \"landscape\": \"com.yowindow.valley\",\n" +
                    "\t\t      \"demo\": \"true\",\n" +
                    "             \"server\": {\n" +
                    "                 \"id\": \"gn:2775220\",\n" +
                    "                 \"name\": \"Innsbruck\",\n" +
                    "                 \"path\": \"2782113/2763586/2775220\",\n" +
                    "                 \"latitude\": \"47.26\",\n" +
                    "                 \"longitude\": \"11.39\",\n" +
                    "                 \"e_time_zone\": \"2:00\",\n" +
                    "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                    "                 \"icao_id\": \"LOWI\",\n" +
                    "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                    "                 \"currentProviderId\": \"metar\",\n" +
                    "                 \"forecastProviderId\": \"yrno\"\n" +
                    "             }\n" +
                    "         },\n" +
                    "\n" +
                    "\n" +
                    "        {\n" +
                    "            \"landscape\": \"com.yowindow.oriental\",\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:1850147\",\n" +
                    "                \"name\": \"Tokyo\",\n" +
                    "                \"path\": \"1861060/1850144/1850147\",\n" +
                    "                \"latitude\": \"35.61\",\n" +
                    "                \"longitude\": \"139.58\",\n" +
                    "                \"e_time_zone\": \"9:00\",\n" +
                    "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                    "                \"icao\": \"RJTT\",\n" +
                    "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"landscape\": \"com.yowindow.seaside\",\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:5368361\",\n" +
                    "                \"name\": \"Los Angeles\",\n" +
                    "                \"path\": \"6252001/5332921/5368361\",\n" +
                    "                \"latitude\": \"34.05\",\n" +
                    "                \"longitude\": \"-118.24\",\n" +
                    "                \"e_time_zone\": \"-8:00\",\n" +
                    "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                    "                \"icao\": \"KCQT\",\n" +
                    "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "  \"demo\": \"true\",\n" +
                    "  \"server\": {\n" +
                    "    \"id\": \"2643743\",\n" +
                    "    \"name\": \"London\",\n" +
                    "    \"path\": \"2635167/6269131/2643743\",\n" +
                    "    \"latitude\": \"51.51\",\n" +
                    "    \"longitude\": \"-0.13\",\n" +
                    "    \"p\": \"7556900\",\n" +
                    "    \"elevation\": \"25\",\n" +
                    "    \"country_name\": \"United Kingdom\",\n" +
                    "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
                    "    \"e_time_zone\": \"01:00\",\n" +
                    "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                    "    \"feature_code\": \"PPLC\",\n" +
                    "    \"icao_id\": \"EGRB\",\n" +
                    "    \"landscapes\": {\n" +
                    "        \"l\": [\n" +
                    "        {\n" +
                    "            \"id\": \"1717\",\n" +
                    "                \"v\": \"2\",\n" +
                    "            \"name\": \"Shard and Bridge Tower\",\n" +
                    "            \"geoname_id\": \"2643743\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"558\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"v\": \"3\",\n" +
                    "            \"name\": \"Parliament\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"name\": \"Saint Paul Cathedral\",\n" +
                    "                \"v\": \"3\",\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"504\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "                \"v\": \"2\",\n" +
                    "            \"name\": \"Ayuntamiento\",\n" +
                    "            \"id\": \"1852\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"506\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"name\": \"Tower Bridge\",\n" +
                    "            \"v\": \"3\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"505\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"name\": \"Tower\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"v\": \"2\",\n" +
                    "                \"name\": \"London skyline\",\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"502\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "                \"name\": \"Buckingham Palace\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"id\": \"501\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"1851\",\n" +
                    "                \"name\": \"North Bank\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"geoname_id\": \"2643743\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"name\": \"The Shard 2\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"2223\"\n" +
                    "        }\n" +
                    "]\n" +
                    "    }\n" +
                    "    }\n" +
                    "    }\n" +
                    "]\n" +
                    "       }"
            val jo = JSONObject(sample)
            locations = jo.getJSONArray("location")
        }
        // Keyed by normalized server id; if two entries share an id, the later one overwrites the
        // earlier.
        val infos = HashMap<String, LocationInfo>()

        val n = locations!!.length()
        // first, create all location infos
        for (i in 0 until n) {
            // Each org.json item is stringified and reparsed as kotlinx JSON, because
            // LocationInfo.readJson takes a kotlinx JsonObject.
            val item = locations.getJSONObject(i)
            val server = JsonUtil.getOrCreateObject(item, "server", false)
            // The id is taken from the entry's "server" object, is normalized, and becomes the map
            // key.
            val id = LocationIds.normalizeNullableId(JsonUtil.getString(server, "id"))
            val info = LocationInfo(null)
            info.readJson(JsonHelper.parseJson(JsonUtil.toStr(item)).jsonObject)
            infos[id] = info
        }

        // HashMap iteration order is not the array order, so a district can be reached before its
        // city; the city is therefore put ahead of it on demand.
        for ((key, info) in infos) {
            val serverInfo = info.serverInfo
            // For a district whose city is not in the collection yet, the city's info is taken
            // from this batch and put first. If the batch has no such city, the ids are reported
            // and the district is skipped, so it is never added.
            if (serverInfo.isDistrict) {
                val cityId = LocationIds.normalizeNullableId(serverInfo.cityId)
                if (LocationInfoCollection.geti().getOrNull(cityId) == null) {
                    val cityInfo = infos[cityId]
                    if (cityInfo == null) {
                        ErrorReporter.setCustomKey("id", key)
                        ErrorReporter.setCustomKey("cityId", cityId)
                        ErrorReporter.report(IllegalStateException("cityInfo missing"))
                        continue
                    }
                    LocationInfoCollection.geti().put(cityInfo)
                }
            }
            // The thread controller is set on the info before the info is put into the collection.
            info.setThreadController(RsSystemContext.geti().mainThreadController)
            // Entries already in the collection are kept as they are, so a city that was put
            // earlier for one of its districts is not put a second time.
            if (LocationInfoCollection.geti().getOrNull(key) == null) {
                LocationInfoCollection.geti().put(info)
            }
        }
    }

    /**
     * Loads the recent and favorite id lists into the location manager and applies them. Each list
     * is copied from an org.json node into kotlinx JSON; a null node gives a null parse result,
     * which the branches below replace with defaults.
     */
    private fun readRecentAndFavoriteLocations() {
        val options = Options.getRead()
        val locationManager = model.locationManager

        // A node that exists but is not a JSON object makes this cast throw.
        val backwardIdsJson = JsonUtil.getValue(options.json, "recentLocations") as JSONObject?
        val favoriteIdsJson = JsonUtil.getValue(options.json, "favoriteLocations") as JSONObject?
        var backwardIdsJo = JsonHelper.parseJsonObject(JsonUtil.toStr(backwardIdsJson))
        var favoriteIdsJo = JsonHelper.parseJsonObject(JsonUtil.toStr(favoriteIdsJson))
        // favorites are stored but the recent list is not: the recent list is read from the favorites
        val fix = favoriteIdsJson != null && backwardIdsJson == null
        // Example: with no stored recent list and no stored favorites, fix is false and both lists
        // get the default. With only favorites stored, fix is true and the recent list is read
        // from the favorites with ReadOptions.MIGRATE. With only a recent list stored, the
        // favorites get the default.
        if (!fix) {
            if (backwardIdsJo == null) {
                // default list: Prague, New York, Innsbruck, Tokyo, Los Angeles, London
                val sample =
                    "\t\t    {\t\t" +
                        "      location: [ " +
                        "\t\t\t\t{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }"
                // The default uses relaxed JSON with unquoted keys, so it depends on
                // JsonHelper.parseJson accepting that form.
                backwardIdsJo = JsonHelper.parseJson(sample).jsonObject
            }
            // When favorites are stored, favoriteIdsJo already holds them; the default list is
            // used only when the node is absent.
            if (favoriteIdsJson == null) {
                favoriteIdsJo = JsonHelper.parseJson(
                    "\t\t    {\t\t" +
                        "      location: [ " +
                        "\t\t\t\t{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }"
                ).jsonObject
            }
            locationManager.readRecentLocationsJson(backwardIdsJo)
        } else {
            // The same favorites object feeds both calls in this branch; the second call, on the
            // following line, also reads it as favorites.
            locationManager.readRecentLocationsJson(favoriteIdsJo, ReadOptions.MIGRATE)
        }
        locationManager.readFavoriteLocationsJson(favoriteIdsJo)
        // The location manager applies the changes only once, after both lists have been read.
        locationManager.apply()
    }

    /**
     * Selects the unit system stored under "unitSystem/selected", and otherwise the formatter's
     * default. Example: a stored id of "custom" with a "customUnitSystem" node loads those units
     * into the custom system before selecting it. An id the formatter does not know is logged and
     * replaced by "us".
     */
    private fun applyUnitSystem() {
        val options = Options.getRead()
        var systemId: String? = null
        val json = JsonUtil.getObject(options.json, "unitSystem")
        val jsonStr = JsonUtil.toStr(json)
        var unitSystemJson: JsonObject? = null
        // Without a "unitSystem" node, jsonStr is null, so systemId stays null and unitSystemJson
        // stays null; the custom branch below is then skipped.
        if (jsonStr != null) {
            unitSystemJson = JsonHelper.parseJsonObject(jsonStr)
            systemId = JsonHelper.getString(unitSystemJson, "selected")
        }
        if (systemId == null) systemId = MeasureFormatter.geti().getDefaultUnitSystemId()

        var system: UnitSystem? = MeasureFormatter.geti().findUnitSystem(systemId)
        // An unknown id falls back to "us"; if "us" cannot be found either, the method throws.
        if (system == null) {
            AppLog.severe("Unexpected unit system, id=$systemId")
            systemId = "us"
            system = MeasureFormatter.geti().findUnitSystem("us")
                ?: throw IllegalStateException("Required value was null.")
        }
        // Custom units are loaded only when the id is "custom" and the stored node exists; a
        // missing "customUnitSystem" child is logged, and the custom system is left as it is.
        if (systemId == "custom" && unitSystemJson != null) {
            val customUnitsOptions = JsonHelper.getJsonObject(unitSystemJson, "customUnitSystem")
            if (customUnitsOptions == null) {
                AppLog.severe("customUnitSystem node missing")
            } else {
                system.loadFromJson(customUnitsOptions)
                system.apply()
            }
        }

        // Selection uses systemId, which by this point has been replaced by "us" if the stored id
        // was not found.
        MeasureFormatter.geti().selectUnitSystem(systemId)
    }

    /**
     * Restores the weather manager's state from the "weather" node, going from org.json through a
     * string into kotlinx JSON; without the node, readState is not called.
     */
    private fun applyWeather() {
        val options = Options.getRead()

        val weatherManager = WeatherManager.getInstance()
        val json = JsonUtil.getValue(options.json,"weather") as JSONObject?
        val jsonStr = JsonUtil.stringify(json)
        if (jsonStr != null) {
            val weatherJo = JsonHelper.parseJson(jsonStr).jsonObject
            weatherManager.readState(weatherJo)
        }
    }

    /**
     * The annotation declares JSONException for Java callers; the widgets manager receives null
     * when the options have no "widgets" node.
     */
    @Throws(JSONException::class)
    private fun applyWidgets() {
        val options = Options.getRead()
        val manager = model.widgets
        manager.readJson(JsonUtil.getValue(options.json,"widgets") as JSONObject?)
    }

    /**
     * Uses the id 2640729 as the home. The geolocation info gets that location id and the
     * coordinates stored for it, geolocation is turned off, any fixed home is cleared, and "#home"
     * is selected.
     */
    private fun useDefaultHome() {
        val locationManager = model.locationManager
        val oxfordId = LocationIds.normalizeId("2640729")
        val geoLocationInfo = locationManager.geoLocationInfo
        geoLocationInfo.setLocationId(oxfordId)
        // The coordinates are copied from the collection's entry for this id, which the purge
        // never removes.
        val oxfordInfo = LocationInfoCollection.geti().get(oxfordId)
        val point = oxfordInfo.serverInfo.earthPosition
        geoLocationInfo.setCoordinates(point.latitude.toDouble(), point.longitude.toDouble())
        // The geolocation info is applied first, and the location manager is applied after it once
        // its own settings have changed.
        geoLocationInfo.apply()
        locationManager.isGeoLocationEnabled = false
        locationManager.fixedHomeId = null
        locationManager.selectLocation("#home")
        locationManager.apply()
    }

    /**
     * Rewrites the "favoriteLocations" and "recentLocations" options nodes from the location
     * manager. Each list is written into a kotlinx map, printed, and parsed again as org.json; the
     * old node is removed before the new one is put in.
     */
    private fun saveLocations() {
        val optionsWrite = Options.getWrite()
        // Unlike saveWidgets, which reports and returns, this method throws when the writable
        // options have no JSON.
        if (optionsWrite.json == null) throw IllegalStateException("Options.getJson() is null")

        val locationManager = model.locationManager
        var locationsMap = LinkedHashMap<String, JsonElement>()
            locationManager.writeFavoriteLocationsJson(locationsMap)
        val favoritesRaw = JsonHelper.toPrettyString(JsonObject(locationsMap))
        val favoriteJo = JsonUtil.parseObject(favoritesRaw)
        JsonUtil.remove(optionsWrite.json, "favoriteLocations")
        JsonUtil.putNested(optionsWrite.json, "favoriteLocations", favoriteJo)

        // A new map is used for the recent list so that it does not include the favorite entries.
        locationsMap = LinkedHashMap<String, JsonElement>()
        locationManager.writeRecentLocationsJson(locationsMap)
        val backwardRaw = JsonHelper.toPrettyString(JsonObject(locationsMap))
        JsonUtil.remove(optionsWrite.json, "recentLocations")
        JsonUtil.putNested(optionsWrite.json, "recentLocations", JsonUtil.parseObject(backwardRaw))
    }

    /**
     * Writes the selected unit system into the "unitSystem" node with a "selected" id. Only when
     * the id is "custom" is a "customUnitSystem" object holding the system's own JSON added.
     */
    private fun saveUnitSystem() {
        var formatter = MeasureFormatter.geti()
        val activeSystem = formatter.getSelectedUnitSystem()

        val builder = LinkedHashMap<String, JsonElement>()
        val selectedId = activeSystem.id
        JsonHelper.putString(builder, "selected", selectedId)
        if (RsUtil.equal(selectedId, "custom")) {
            val custom = LinkedHashMap<String, JsonElement>()
            builder["customUnitSystem"] = JsonObject(custom)
            activeSystem.toJson(custom)
        }
        // The kotlinx object is printed and parsed again so it can be stored in the org.json
        // options tree.
        val wholeRaw = JsonHelper.toPrettyString(JsonObject(builder))
        val json = JsonUtil.parseObject(wholeRaw)

        val optionsWrite = Options.getWrite()
        // The old node is removed before the new one is put in.
        JsonUtil.remove(optionsWrite.json, "unitSystem")
        JsonUtil.putNested(optionsWrite.json, "unitSystem", json)
    }

    /**
     * Replaces the "widgets" node with an empty org.json object and lets the widgets manager fill
     * it.
     */
    @Throws(JSONException::class)
    private fun saveWidgets() {
        val optionsWrite = Options.getWrite()
        // If the writable options have no JSON, the method reports a non-fatal error and leaves
        // the widgets unsaved.
        if (optionsWrite.json == null) {
            ErrorReporter.report(IllegalStateException("options.getJson() is null, skipped"))
            return
        }
        val manager = model.widgets
        JsonUtil.remove(optionsWrite.json, "widgets")
        // The new object is attached to the options first and filled by writeJson afterwards,
        // which is the same object the options now hold.
        val json = JSONObject()
        optionsWrite.json.put("widgets", json)
        manager.writeJson(json)
    }

    /**
     * Runs the one-time load from options; it throws unchecked if the options JSON is malformed.
     */
    fun init() {
        readFromOptions()
    }

    /**
     * Attaches the four listeners that write changes back into the options, then calls
     * initComplete() on the landscape collection.
     */
    fun subscribe() {
        model.locationManager.onChange.add(locationChangeListener)
        LocationInfoCollection.geti().onChange.add(collectionChangeListener)
        WeatherManager.getInstance().changeEvent.add(weatherListener)
        Options.getRead().onBeforeSave.add(beforeSaveListener)
        LandscapeInfoCollection.geti().initComplete()
    }

    /**
     * Replaces old landscape ids with new ones, using migratedIdMap as a map from old to new.
     * Example: with {"a"→"b"}, every location whose landscape is "a" is set to "b" and applied,
     * and so is the geolocation info. The location manager is then invalidated and applied once,
     * and the gallery selection "a" becomes "b".
     */
    fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
        AppLog.logTagged("Options", "updateLandscapeReferences")
        // Must run on the main thread, like the change listeners.
        RsUtil.checkMainThread()
        var hit = false
        val collection = LocationInfoCollection.geti()
        for (locationId in collection.cloneCollectedIds()) {
            val info = collection.get(locationId)
            val landscapeId = info.getLandscapeId()
            // Only ids present in the map are changed, and each changed location is applied as
            // soon as it is changed.
            if (migratedIdMap.containsKey(landscapeId)) {
                info.setLandscapeId(migratedIdMap[landscapeId])
                hit = true
                AppLog.logFormat("Options", "updateLandscapeReferences: updating landscapeId=%s, locationId=%s", landscapeId, locationId)
                info.apply()
            }
        }

        val host = Host.geti()
        val config = host.model
        val locationManager = config.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val landscapeId = geoLocationInfo.landscape
        // The geolocation info keeps its own landscape id separate from the collection's entries,
        // so it is checked on its own.
        if (migratedIdMap.containsKey(landscapeId)) {
            geoLocationInfo.setLandscape(migratedIdMap[landscapeId])
            hit = true
            AppLog.logFormat("Options", "updateLandscapeReferences: updating landscapeId=%s in geolocation", landscapeId)
            geoLocationInfo.apply()
        }
        // The location manager is refreshed only when at least one reference was changed.
        if (hit) {
            locationManager.invalidate()
            locationManager.apply()
        }

        val yoGallerySelectedId = GallerySettings.getSelectedLandscapeId()
        // An empty or null gallery selection is skipped; a mapped key always has a value here, so
        // the cast to String succeeds.
        if (!(TextUtils.isEmpty(yoGallerySelectedId)) && migratedIdMap.containsKey(yoGallerySelectedId)) {
            val value = migratedIdMap[yoGallerySelectedId] as String
            GallerySettings.setSelectedLandscapeId(value)
        }
    }

    /**
     * A nested class rather than an inner one: it reaches WeatherManager and Options only through
     * their singletons and uses no state from OptionsMigrator.
     */
    class WeatherSaveListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The weather state is written into a kotlinx map, then printed and parsed as org.json
            // so it can be stored in the options tree.
            val builder = LinkedHashMap<String, JsonElement>()
            val weatherManager = WeatherManager.getInstance()
            weatherManager.writeState(builder)
            val weatherRaw = JsonHelper.toPrettyString(JsonObject(builder))
            val weatherJson = JsonUtil.parseObject(weatherRaw)

            val optionsWrite = Options.getWrite()
            // The weather node is rewritten on every weather change event, and then saved.
            JsonUtil.putJsonObject(optionsWrite.json, "weather", weatherJson)
            // Invalidating the writable options follows the rewrite, as in the location listeners.
            optionsWrite.invalidate()
        }
    }

    /**
     * Called by the before-save listener. The unit system is saved before the widgets; a
     * JSONException from either is logged rather than thrown, so a failure does not stop the save.
     */
    fun saveOptions() {
        try {
            saveUnitSystem()
            saveWidgets()
        } catch (t: JSONException) {
            AppLog.severe(ThrowableUtil.toLogString(t))
        }
    }

}
