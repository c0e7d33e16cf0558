/*
 * Holds the host app's build settings in static fields, which the static initializer sets, and
 * derives store links, the app name and the website from the edition and PlatformInfo.store. An
 * instance owns the managers that other host code reaches through its getters. It is set up in two
 * steps: configureServers sets the weather, landscape and location endpoints and the shared
 * request params, and then initialize, which may run only once, loads the repositories.
 * getKnownLocationIds and getAllLocationIds gather every location id the app tracks from the
 * location manager, the widgets and the location info collection.
 */
package yo.host.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import core.lib.RsSystemContext;
import app.core.AppLog;

import app.weather.ids.LocationIds;
import app.weather.service.data.server.YoServer;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.url.UrlParams;
import rs.lib.util.CommonUtil;
import yo.host.App;
import yo.host.settings.DebugSettings;
import yo.host.settings.GeneralOptions;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.widget.WidgetInfo;
import yo.widget.WidgetManager;
import yo.host.model.LicenseManager;

public class AppConfig {
   /**
    * Language codes kept exactly as listed, including the non-ISO "chs" and "cht".
    */
   public static String[] supportedLanguages = new String[]{"en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be"};
   /**
    * Edition and the server names below are mutable statics that the static initializer fills;
    * every static URL and name helper reads them when it is called.
    */
   public static Edition edition;
   public static String clientName;
   public static String clientVariant1;
   public static String clientVariant2;
   public static String clientVariant3;
   public static String clientVariant4;
   public static String betaServerName;
   public static String locationServer1;
   public static String locationServer2;
   public static String betaLocationServer;
   public static boolean devMode;
   public static boolean enabledByDefault;
   public static boolean testMode;
   /**
    * Guards initialize() so the repositories are read from the database at most once per instance.
    */
   private boolean initialized;
   private LandscapeStorage landscapeStorage;
   private WeatherIconPicker iconPicker = new WeatherIconPicker();
   private OptionsMigrator optionsMigrator = new OptionsMigrator(this);
   private AdsPolicy adsPolicy = new AdsPolicy();
   private LicenseManager licenseManager = new LicenseManager();
   private LocationManager locationManager = new LocationManager();
   private WidgetManager widgets = new WidgetManager();

   /**
    * Picks between two ids through isFreeEdition(), so any edition other than FREE gets the second
    * one.
    */
   public static String getAppUuid() {
      return isFreeEdition() ? "FREE_APP_UUID_PLACEHOLDER" : "APP_UUID_PLACEHOLDER";
   }

   /**
    * The listing is chosen by store and then by edition; any store other than Samsung or Amazon,
    * HUAWEI included, falls through to the Play listing.
    */
   public static String getStoreUrl() {
      if (PlatformInfo.store == AppConfig.Store.SAMSUNG_APPS) {
         return edition == AppConfig.Edition.UNLIMITED ? "samsungapps://ProductDetail/yo.app" : "samsungapps://ProductDetail/yo.app.free";
      } else if (PlatformInfo.store == AppConfig.Store.AMAZON) {
         return edition == AppConfig.Edition.UNLIMITED ? "http://www.amazon.com/gp/mas/dl/android?p=yo.app" : "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
      } else {
          return edition == Edition.UNLIMITED
                  ? "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
                  : "https://play.google.com/store/apps/details?id=yo.app.free";
      }
   }

    public static String getDefaultStoreUrl() {
        return getStoreUrl();
    }

   /**
    * devMode wins over the store; otherwise only Amazon builds get the other link.
    */
   public static String getWebsiteUrl() {
      if (devMode) {
         return "http://weather-site.example";
      } else {
         return PlatformInfo.store == AppConfig.Store.AMAZON ? "http://short-links.example/website" : "https://app-links.example/website";
      }
   }

   public static String getAppName() {
      return edition == AppConfig.Edition.UNLIMITED ? "YoWindowWeather" : "YoWindow";
   }

   /**
    * Unlike getStoreUrl, this ignores the edition and always returns the UNLIMITED listing for the
    * current store.
    */
   public static String getFullStoreUrl() {
      if (PlatformInfo.store == AppConfig.Store.SAMSUNG_APPS) {
         return "samsungapps://ProductDetail/yo.app";
      } else if (PlatformInfo.store == AppConfig.Store.AMAZON) {
         return "http://www.amazon.com/gp/mas/dl/android?p=yo.app";
      } else {
         return "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free";
      }
   }

   public static boolean isFreeEdition() {
      return edition == AppConfig.Edition.FREE;
   }

   /**
    * Splits traffic evenly: for example, r = 0.3 gives locationServer1 and r = 0.7 gives
    * locationServer2.
    */
   private String pickLocationServer() {
      double r = Math.random();
      String server = r < 0.5 ? locationServer1 : locationServer2;
      return server;
   }

   /**
    * Four equal bands of Math.random(): for example, r = 0.1 gives variant2, 0.4 gives variant3,
    * 0.6 gives variant4, and 0.75 or more keeps variant1.
    */
   private String pickClientVariant() {
      String result = clientVariant1;
      double r = Math.random();
      if (r < 0.25) {
         result = clientVariant2;
      } else if (r < 0.5) {
         result = clientVariant3;
      } else if (r < 0.75) {
         result = clientVariant4;
      }

      return result;
   }

   /**
    * Widens getKnownLocationIds with the fixed home id, the IP location and any stored location
    * that has a station, a landscape or a name. It then adds each id's server city id, so a result
    * such as {a} can become {a, cityOfA}.
    */
   public HashSet<String> getAllLocationIds() {
      HashSet<String> ids = this.getKnownLocationIds();
      LocationManager locationManager = this.getLocationManager();
      String homeLocationId = locationManager.getFixedHomeId();
      if (homeLocationId != null) {
         ids.add(LocationIds.normalizeId(homeLocationId));
      }

      IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
      if (ipInfo != null) {
         String ipId = ipInfo.getLocationId();
         if (ipId != null) {
            ids.add(LocationIds.normalizeId(ipId));
         }
      }

      LocationInfoCollection collection = LocationInfoCollection.geti();
      Map<String, LocationInfo> map = collection.getMap();
      for(Map.Entry<String, LocationInfo> entry: map.entrySet()) {
         String persistentId = LocationIds.normalizeId(entry.getKey());
         LocationInfo info = entry.getValue();
         String landscapeId = info.getLandscapeId();
         // Only entries carrying user data are added, so bare cached entries stay out of the
         // result.
         if ((info.getStationInfo() != null || landscapeId != null || info.hasName()) && !ids.contains(persistentId)) {
            ids.add(persistentId);
         }
      }

      // City ids are collected in a separate set and merged after the loop, because adding to ids
      // while iterating it would break the iterator.
      HashSet<String> cityIds = new HashSet<String>();
      Iterator i = ids.iterator();
      while(i.hasNext()) {
         String id = (String)i.next();
         LocationInfo info = collection.getOrNull(id);
         // An id with no info is logged together with the fixed home id and skipped, so one bad id
         // does not stop the rest.
         if (info == null) {
            AppLog.logError("info is null", "locationId=" + id + ", fixedHomeId=" + homeLocationId);
            continue;
         }

         String cityId = info.getServerInfo().getCityId();
         if (cityId == null) continue;
         cityIds.add(LocationIds.normalizeId(cityId));
      }

      ids.addAll(cityIds);
      return ids;
   }

   /**
    * Returns the resolved home id, recent locations, the geo and IP ids, and the ids of widgets
    * that are not bound to "#home". The set makes duplicates harmless, so the contains checks only
    * skip work.
    */
   public HashSet<String> getKnownLocationIds() {
      HashSet<String> ids = new HashSet<String>();
      String homeId = this.locationManager.resolveHomeId();
      if (homeId != null) {
         ids.add(homeId);
      }

      ids.addAll(this.locationManager.getRecentLocations());
      // Assumes getGeoLocationInfo() is non-null, unlike the IP info, which is checked below.
      String geoId = this.locationManager.getGeoLocationInfo().getLocationId();
      if (geoId != null && !ids.contains(geoId)) {
         ids.add(geoId);
      }

      IpLocationInfo ipInfo = this.locationManager.getIpLocationInfo();
      if (ipInfo != null) {
         // Only the IP id is normalized here; the other ids go in as the location manager returns
         // them.
         String ipId = LocationIds.normalizeId(ipInfo.getLocationId());
         if (!ids.contains(ipId)) {
            ids.add(ipId);
         }
      }

      // "#home" widgets are left out because their location is covered by the home id added above.
      for (WidgetInfo widget : this.widgets.getAll()) {
         if (!CommonUtil.equal(widget.locationId, "#home")) {
            ids.add(widget.locationId);
         }
      }

      return ids;
   }

   public LandscapeStorage getLandscapeStorage() {
      return this.landscapeStorage;
   }

   public LicenseManager getLicenseManager() {
      return this.licenseManager;
   }

   public AdsPolicy getAdsPolicy() {
      return this.adsPolicy;
   }

   public LocationManager getLocationManager() {
      return this.locationManager;
   }

   public OptionsMigrator getOptionsMigrator() {
      return this.optionsMigrator;
   }

   public WeatherIconPicker getIconPicker() {
      return this.iconPicker;
   }

   public WidgetManager getWidgets() {
      return this.widgets;
   }

   /**
    * Throws on a second call. The location repository is read only when no migration from options
    * is pending, and the options migrator starts only after both repositories have been read.
    */
   public void initialize() {
      if (this.initialized) {
         throw new IllegalStateException("Already initialized");
      } else {
         this.initialized = true;
         this.landscapeStorage = new LandscapeStorage();
         YoRepository.geti().getLandscapeRepository().readFromDatabase();
         if (!LocationRepository.migrationFromOptionsNeeded()) {
            YoRepository.geti().getLocationRepository().readFromDatabase();
         }
         this.optionsMigrator.init();
      }
   }

   /**
    * Sets the weather server URL, the client id, the shared request params and the location server
    * URL on static YoServer and LandscapeServer fields. It reads GeneralOptions and the package
    * info, so options must already be loaded.
    */
   public void configureServers() {
      String clientVariant = this.pickClientVariant();
      boolean dev = BuildFlags.debug;
      // Beta builds always use the beta server name instead of the random variant.
      if (BuildFlags.beta) {
         clientVariant = betaServerName;
      }

      AppLog.info("initYoServers(), server name=" + clientVariant);
      String url = "http://" + clientVariant + ".weather-site.example";
      // dev is reassigned to the beta flag here, so the DebugSettings URL override below applies
      // to beta builds whatever the debug flag is.
      dev = BuildFlags.beta;
      if (dev) {
         String xurl = DebugSettings.getServerUrl();
         if (xurl != null) {
            url = xurl;
         }
      }

      String clientId = GeneralOptions.getStringOption("client_id");
      YoServer.configure(url, clientId);
      YoServer.protocolVersion = 2;
      UrlParams params = YoServer.params;
      params.put("client", clientName);

      // The app's own package name is looked up, and any lookup failure is turned into an
      // unchecked exception that stops configuration.
      try {
         PackageManager pm = RsSystemContext.getContext().getPackageManager();
         PackageInfo packageInfo = pm.getPackageInfo(RsSystemContext.getContext().getPackageName(), 0);
         params.put("build", packageInfo.versionName);
      } catch (PackageManager.NameNotFoundException e) {
         throw new RuntimeException(e);
      }

      // Huawei builds add an "hms" key with a null value.
      if (PlatformInfo.store == AppConfig.Store.HUAWEI) {
         params.put("hms", null);
      }

      // LandscapeServer takes the params as they stand at this point, client, build and hms
      // included; anything put into YoServer.params later is not part of this copy.
      LandscapeServer.defaultParams = CommonUtil.copy(params);
      if (dev && DebugSettings.getServerUrl() != null) LandscapeServer.apiUrl = url + "/api/";
      // The location server is picked independently of the weather server variant, and beta builds
      // again replace it with the beta name.
      String locationServerName = this.pickLocationServer();
      if (BuildFlags.beta) {
         locationServerName = betaLocationServer;
      }

      YoServer.locationServerUrl = "http://" + locationServerName + ".weather-site.example";
      // With a debug server URL, location requests and the radar base URL in the remote config
      // both go to that same host.
      if (dev && DebugSettings.getServerUrl() != null) YoServer.locationServerUrl = url;
      if (dev && DebugSettings.getServerUrl() != null) App.get().getRemoteConfig().put("foreca_radar_base_url", url + "/radar");
      AppLog.info("YoServer.locationServerUrl=" + YoServer.locationServerUrl);
   }

   static {
      // Defaults for the build: UNLIMITED edition, with dev and test modes off.
      edition = AppConfig.Edition.UNLIMITED;
      clientName = "android";
      clientVariant1 = "android1";
      clientVariant2 = "android2";
      clientVariant3 = "android3";
      clientVariant4 = "android4";
      betaServerName = "beta";
      locationServer1 = "location1";
      locationServer2 = "location2";
      betaLocationServer = "beta_location";
      devMode = false;
      enabledByDefault = true;
      testMode = false;
   }

   public static enum Store {
      PLAY_STORE,
      BETA,
      SAMSUNG_APPS,
      AMAZON,
      APPLAND,
      HUAWEI,
      XIAOMI;

      private Store() {
      }
   }

   public static enum Edition {
      UNLIMITED,
      FREE;

      private Edition() {
      }
   }

   /** Ads are off in this build. */
   public static boolean adsDisabled = false;

   /**
    * Two-letter region codes compared against Locale.getCountry().
    */
   private static final java.util.Set<String> GDPR_COUNTRIES = new java.util.HashSet<>(java.util.Arrays.asList(
      "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU",
      "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

   /** The device's country is one where the GDPR asks for consent to ads. */
   public static boolean isGdprRegion() {
      // Reads the default locale at call time, so a country of "DE" gives true and "US" gives
      // false.
      return GDPR_COUNTRIES.contains(java.util.Locale.getDefault().getCountry());
   }

   /** This build has the store's billing (its stand-in, stubs/java: nothing is paid). */
   public static boolean hasBilling() {
      return true;
   }

   /** The app's download page, the link a share carries when no short link was made. */
   public static String getShortDownloadFreeUrl() {
      return "https://links.weatherapp.example/download";
   }
}
