/*
 * Static accessors for app-wide settings kept in two stores. Most flags, counters and timestamps
 * are keys in the JSON document returned by Options.geti(write).getJson(). Launch counts,
 * tutorial-seen flags, session counts and some timestamps go to the app's SharedPreferences
 * through App.geti().getPreferences(). JSON readers fetch the document with write=false and fall
 * back to a per-key default; JSON writers fetch it with write=true, put the value, then call
 * invalidate on Options.getWrite(). Timestamps are stored as strings made by TimeUtils.formatGmt
 * and turned back into longs by TimeUtils.parseGmt.
 */
package yo.host.settings;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import yo.host.App;
import app.core.AppLog;
import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.time.TimeUtils;

import yo.lib.model.repository.Options;

public class GeneralOptions {
	/**
	 * Each GuideOption owns one nested JSON object, stored under its name in the options root.
	 * These three and wallpaperPermissionRequest are shared, non-final static fields.
	 */
	public static GuideOption backgroundLocationGuide = new GuideOption("backgroundLocationDisabledGuide");
	public static GuideOption alarmNotificationGuide = new GuideOption("alarmNotificationDisabledGuide");
	public static GuideOption authoredLandscapesMigrationGuide = new GuideOption("authoredLandscapesAndroidQMigrationGuide");
	/**
	 * Ten seconds in debug builds, one day (86,400,000 ms) in beta builds, otherwise thirty days
	 * (2,592,000,000 ms).
	 */
	public static final long repeatIntervalMs = BuildFlags.isDebug ? 10000L : BuildFlags.isBeta ? 86400000L : 2592000000L;

	public static boolean getShowExitConfirmation() {
		// Defaults to true, so the confirmation shows until setShowExitConfirmation(false) stores
		// a value.
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExitConfirmation", true);
	}

	public static boolean getWerePhotoLandscapesUpgraded() {
		// Shares its key with markPhotoLandscapesUpgraded, which only ever sets it to true.
		return JsonUtil.getBooleanOr(getOptionsJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
	}

	public static boolean getShowExternalStorageAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExternalStorageAlert", true);
	}

	public static boolean getShowUnlimitedVsFreeAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showUnlimitedVsFreeAlert", true);
	}

	public static boolean getSkipPsi() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "skipPsi", false);
	}

	public static boolean getShowStatusBar() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showStatusBar", true);
	}

	public static boolean getTutorialComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialComplete", false);
	}

	public static boolean getTutorialInspectorComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialInspectorComplete", false);
	}

	/**
	 * The tapped flag is written only on the first call, but the tap timestamp is overwritten on
	 * every call, so it holds the latest tap. A single invalidate at the end covers both writes.
	 */
	public static void recordLandscapeButtonTap() {
		if (!getLandscapeButtonTapped()) {
			JsonUtil.putBoolean(getOptionsJson(true), "landscapeButtonTapped", true);
		}

		String timestamp = TimeUtils.formatGmt(TimeUtils.getCurrentGmt());
		JsonUtil.putString(getOptionsJson(true), "landscapeButtonTapTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	/**
	 * Has no early-return guard, so it writes and invalidates even when the flag is already true.
	 */
	public static void markRegionsUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "wereRegionsUpgradedForYoWindow_2_7", true);
		Options.getWrite().invalidate();
	}

	public static boolean getWereRegionsUpgraded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
	}

	public static boolean getTutorialSwipeDownCancelled() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownCancelled", false);
	}

	public static boolean getTutorialSwipeDownComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownComplete", false);
	}

	/**
	 * Returns early when the flag is already set, so repeated swipes cause no write or invalidate.
	 * markHudSwipedUp, markPhotoLandscapeMade and markLandscapeSelected follow the same pattern.
	 */
	public static void markHudSwipedDown() {
		if (getWasHudSwipedDown()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedDown", true);
		Options.getWrite().invalidate();
	}

	public static void markHudSwipedUp() {
		if (getWasHudSwipedUp()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedUp", true);
		Options.getWrite().invalidate();
	}

	public static void markPhotoLandscapeMade() {
		if (getPhotoLandscapeMade()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "photoLandscapeMade", true);
		Options.getWrite().invalidate();
	}

	public static void markPhotoLandscapesUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getWrite().invalidate();
	}

	/**
	 * Writes into the JSON document under any key the caller chooses, logging name and value at
	 * debug level. Read it back with getLongFromJson, not getLongOption, which reads
	 * SharedPreferences.
	 */
	public static void putLongOption (String name, long v) {
		AppLog.debug("OptionsGeneral", "putOption: %s -> %d", name, v);
		JsonUtil.putLong(getOptionsJson(true), name, v);
		Options.getWrite().invalidate();
	}

	/**
	 * JSON counterpart of setStringOption. getOptionString reads this value back, while
	 * getStringOption looks in SharedPreferences instead.
	 */
	public static void putStringOption (String name, String v) {
		AppLog.debug("OptionsGeneral", "putOption: %s -> %s", name, v);
		JsonUtil.putString(getOptionsJson(true), name, v);
		Options.getWrite().invalidate();
	}

	/**
	 * Stored in SharedPreferences as a formatted GMT string; getActivityStopTimestamp parses it
	 * back.
	 */
	public static void setActivityStopTimestamp(long gmt) {
		setStringOption("activity_stop_timestamp", TimeUtils.formatGmt(gmt));
	}

	public static void setAnimatePhotoLandscapes(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "animatePhotoLandscapes", value);
		Options.getWrite().invalidate();
	}

	public static void markLandscapeSelected() {
		if (getLandscapeWasSelected()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "landscapeWasSelected", true);
		Options.getWrite().invalidate();
	}

	public static void setAppDestroyTimestamp(long gmt) {
		setStringOption("appDestroyTimestamp", TimeUtils.formatGmt(gmt));
	}

	/**
	 * Goes to SharedPreferences with apply(), which updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	public static void setBooleanOption(String name, boolean v) {
		AppLog.verbose("OptionsGeneral", "setBoolean: %s -> %b", name, v);
		App.geti().getPreferences().edit().putBoolean(name, v).apply();
	}

	/**
	 * The enabled flag sits in the nested fun object; isFunEnabled defaults it to true.
	 */
	public static void setFunEnabled(boolean v) {
		JSONObject json = getFunJson(true);
		JsonUtil.putBoolean(json, "enabled", v);
		Options.getWrite().invalidate();
	}

	public static void setGmtCorrectionMinutes(int v) {
		JsonUtil.putInt(getOptionsJson(true), "gmtCorrectionMinutes", v);
		Options.getWrite().invalidate();
	}

	/**
	 * True only when all four flags are set: both tutorial steps and both HUD swipe directions.
	 * The swipe-down tutorial flags are not consulted.
	 */
	public static boolean isTutorialDone() {
		return getTutorialComplete() && getTutorialInspectorComplete() && getWasHudSwipedDown() && getWasHudSwipedUp();
	}

	public static void setImmersiveMode(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "immersiveMode", value);
		Options.getWrite().invalidate();
	}

	public static void setActivitySessionCount(long v) {
		setLongOption("activity_session_count", v);
	}

	/**
	 * Defaults to 1 when no count has been stored yet.
	 */
	public static long getActivitySessionCount() {
		return getLongOption("activity_session_count", 1L);
	}

	public static void setInstallVersionCode(int code) {
		JSONObject json = getOptionsJson(true);
		JsonUtil.putInt(json, "installVersionCode", code);
		Options.getWrite().invalidate();
	}

	public static long getActivityStopTimestamp()
	{
		return TimeUtils.parseGmt(getStringOption("activity_stop_timestamp"));
	}

	public static void setIntOption(String name, int v) {
		AppLog.debug("OptionsGeneral", "setLong: %s -> %d", name, v);
		App.geti().getPreferences().edit().putInt(name, v).apply();
	}

	public static long getAppDestroyTimestamp() {
		return TimeUtils.parseGmt(getStringOption("appDestroyTimestamp"));
	}

	/**
	 * Uses commit() rather than apply(), so the value is written to disk synchronously before
	 * returning. getLaunchCount returns -1 until this is first called.
	 */
	public static void setLaunchCount(long v)
	{
		SharedPreferences.Editor editor = App.geti().getPreferences().edit();
		editor.putLong("launchCount", v);
		editor.commit();
	}

	public static boolean getBooleanOption(String name, boolean defaultValue) {
		return App.geti().getPreferences().getBoolean(name, defaultValue);
	}

	public static void setLongOption(String name, long v) {
		AppLog.debug("OptionsGeneral", "setLong: %s -> %d", name, v);
		App.geti().getPreferences().edit().putLong(name, v).apply();
	}

	/**
	 * The write flag is passed both to getOrCreateObject and to the fetch of the parent
	 * document.
	 */
	private static JSONObject getFunJson(boolean write) {
		return JsonUtil.getOrCreateObject(getOptionsJson(write), "fun", write);
	}

	/**
	 * Selected ids are kept as true-valued keys in the landscapesThatWereSelected object. An id
	 * that is already selected causes no write.
	 */
	public static void addSelectedLandscape(String id) {
		if (isLandscapeSelected(id)) return;
		JSONObject json = getSelectedLandscapesJson(true);
		JsonUtil.putBoolean(json, id, true);
		Options.getWrite().invalidate();
	}

	public static int getGmtCorrectionMinutes() {
		return JsonUtil.getIntOr(getOptionsJson(false), "gmtCorrectionMinutes", 0);
	}

	/**
	 * Stored as a formatted GMT string under a SharedPreferences key, unlike the radar and rate
	 * timestamps, which are held in the JSON document.
	 */
	public static void setNextFilesPurgeGmt(long gmt) {
		SharedPreferences.Editor editor = App.geti().getPreferences().edit();
		editor.putString("nextFilesPurgeGmt", TimeUtils.formatGmt(gmt));
		editor.apply();
	}

	public static int getInstallVersionCode() {
		// -1 means no install version code was recorded.
		return JsonUtil.getIntOr(getOptionsJson(false), "installVersionCode", -1);
	}

	public static void setParallaxEnabled(boolean v) {
		// Gets or creates the parallax object before setting its enabled flag.
		JsonUtil.putBoolean(JsonUtil.getOrCreateObject(getOptionsJson(true), "parallax", true), "enabled", v);
		Options.getWrite().invalidate();
	}

	public static int getIntOption(String name, int defaultValue) {
		return App.geti().getPreferences().getInt(name, defaultValue);
	}

	public static void setRadarLastUseTimestamp(long v) {
		String timestamp = TimeUtils.formatGmt(v);
		JsonUtil.putString(getOptionsJson(true), "radarLastUseTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	public static long getLandscapeButtonTapTimestamp() {
		String timestamp = JsonUtil.getString(getOptionsJson(false), "landscapeButtonTapTimestamp");
		return TimeUtils.parseGmt(timestamp);
	}

	public static void setRadarTrialDaysLeft(int v) {
		JsonUtil.putInt(getOptionsJson(true), "radarTrialDaysLeft", v);
		Options.getWrite().invalidate();
	}

	private static JSONObject getSelectedLandscapesJson(boolean write) {
		return JsonUtil.getOrCreateObject(getOptionsJson(write), "landscapesThatWereSelected", write);
	}

	public static void recordRateClicked() {
		String timestamp = TimeUtils.formatGmt(TimeUtils.getCurrentGmt());
		JsonUtil.putString(getOptionsJson(true), "rateClickedGmt", timestamp);
		Options.getWrite().invalidate();
	}

	public static long getLaunchCount() {
		return App.geti().getPreferences().getLong("launchCount", -1);
	}

	public static void setShowExitConfirmation(boolean value) {
		// Compares against the current value, including the default true. Setting true on a fresh
		// install therefore writes nothing, and the key stays absent.
		if (getShowExitConfirmation() == value) return;
		JsonUtil.putBoolean(getOptionsJson(true), "showExitConfirmation", value);
		Options.getWrite().invalidate();
	}

	public static long getLongOption(String name, long defaultValue) {
		return App.geti().getPreferences().getLong(name, defaultValue);
	}

	public static void setShowExternalStorageAlert(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "showExternalStorageAlert", value);
		Options.getWrite().invalidate();
	}

	public static long getNextFilesPurgeGmt() {
		// A missing preference yields null, which is passed straight to parseGmt.
		return TimeUtils.parseGmt(App.geti().getPreferences().getString("nextFilesPurgeGmt", null));
	}

	public static void setSkipPsi(boolean value) {
		if (getSkipPsi() == value) return;
		JsonUtil.putBoolean(getOptionsJson(true), "skipPsi", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Single entry point to the root JSON document for this class; the write flag picks which
	 * instance Options.geti returns.
	 */
	private static JSONObject getOptionsJson(boolean write) {
		return Options.geti(write).getJson();
	}

	public static void setStringOption(String name, String v) {
		App.geti().getPreferences().edit().putString(name, v).apply();
	}

	/**
	 * Reads the JSON document, not SharedPreferences; pairs with putLongOption.
	 */
	public static long getLongFromJson(String name, long defaultValue) {
		return JsonUtil.getLong(getOptionsJson(false), name, defaultValue);
	}

	public static void setTutorialComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialComplete", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Reads a string from the JSON document, null when absent. It pairs with putStringOption, and
	 * getUri builds on it.
	 */
	public static String getOptionString(String name) {
		return JsonUtil.getStringOr(getOptionsJson(false), name, null);
	}

	public static void setTutorialInspectorComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialInspectorComplete", value);
		Options.getWrite().invalidate();
	}

	public static long getRadarLastUseTimestamp() {
		String timestamp = JsonUtil.getStringOr(getOptionsJson(false), "radarLastUseTimestamp", null);
		return TimeUtils.parseGmt(timestamp);
	}

	public static void setTutorialSwipeDownCancelled(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownCancelled", value);
		Options.getWrite().invalidate();
	}

	public static int getRadarTrialDaysLeft() {
		// Defaults to 5 until setRadarTrialDaysLeft stores a value.
		return JsonUtil.getIntOr(getOptionsJson(false), "radarTrialDaysLeft", 5);
	}

	public static void setTutorialSwipeDownComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownComplete", value);
		Options.getWrite().invalidate();
	}

	public static long getRateClickedGmt() {
		return TimeUtils.parseGmt(JsonUtil.getStringOr(getOptionsJson(false), "rateClickedGmt", null));
	}

	public static boolean getAnimatePhotoLandscapes() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "animatePhotoLandscapes", true);
	}

	/**
	 * Reads SharedPreferences via getStringOption and parses any non-null value, even an empty
	 * string. getUri instead reads the JSON document and returns null for empty text.
	 */
	public static Uri getUriOpt(String name) {
		String s = getStringOption(name);
		return s == null ? null : Uri.parse(s);
	}

	/**
	 * Alias of setStringOption; pairs with getUriOpt and getStringOption.
	 */
	public static void setOpt(String name, String v) {
		setStringOption(name, v);
	}

	public static String getStringOption(String name) {
		return App.geti().getPreferences().getString(name, null);
	}

	public static boolean getLandscapeWasSelected() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeWasSelected", false);
	}

	public static Uri getUri(String name) {
		String s = getOptionString(name);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		return Uri.parse(s);
	}

	public static boolean getWasHudSwipedDown() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedDown", false);
	}

	public static boolean isFunEnabled() {
		return JsonUtil.getBooleanOr(getFunJson(false), "enabled", true);
	}

	public static boolean getWasHudSwipedUp() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedUp", false);
	}

	public static boolean getImmersiveMode() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "immersiveMode", false);
	}

	public static boolean getLandscapeButtonTapped() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeButtonTapped", false);
	}

	public static boolean isParallaxEnabled() {
		// Reads the nested parallax object through getObject rather than getOrCreateObject;
		// enabled defaults to true.
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getOptionsJson(false), "parallax"), "enabled", true);
	}

	public static boolean isLandscapeSelected(String id) {
		JSONObject json = getSelectedLandscapesJson(false);
		return JsonUtil.getBooleanOr(json, id, false);
	}

	/**
	 * A zero timestamp counts as never clicked and returns false. Otherwise the reminder is due
	 * once more than one day has passed: clicked at 1,000,000 and now 87,500,001 gives a
	 * difference of 86,500,001 > 86,400,000, so true.
	 */
	public static boolean isRateReminderDue() {
		long rateClickedGmt = getRateClickedGmt();
		if (rateClickedGmt == 0L) return false;
		return TimeUtils.getCurrentGmt() - rateClickedGmt > 86400000L;
	}

	public static boolean getPhotoLandscapeMade() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "photoLandscapeMade", false);
	}

	/**
	 * Wraps one named guide, whose show flag (default true) and last timestamp live in a nested
	 * JSON object keyed by guideName in the options root.
	 */
	public static class GuideOption {
		protected final String guideName;

		public GuideOption(String name) {
			guideName = name;
		}

		public JSONObject getGuideJson(boolean write) {
			// Reads the root document directly rather than through GeneralOptions.getOptionsJson,
			// with the same write-flag convention.
			return JsonUtil.getOrCreateObject(Options.geti(write).getJson(), guideName, write);
		}

		public long getGuideTimestamp() {
			String timestamp = JsonUtil.getStringOr(getGuideJson(false), "timestamp", null);
			return TimeUtils.parseGmt(timestamp);
		}

		public void setGuideShown(boolean show) {
			JsonUtil.putBoolean(getGuideJson(true), "show", show);
			Options.getWrite().invalidate();
		}

		public void setGuideTimestamp(long v) {
			// Skips the write and invalidate when the stored timestamp already equals v.
			if (getGuideTimestamp() == v) return;
			JsonUtil.putString(getGuideJson(true), "timestamp", TimeUtils.formatGmt(v));
			Options.getWrite().invalidate();
		}

		public boolean isGuideShown() {
			return JsonUtil.getBooleanOr(getGuideJson(false), "show", true);
		}
	}

	/**
	 * Keeps the last offered version code in the nested appUpdate object; getLastOfferVersionCode
	 * returns 0 until a value is stored.
	 */
	public static class AppUpdateOptions {

		/**
		 * Get last app update offer version.
		 * 
		 * @return long
		 */
		public static long getLastOfferVersionCode() {
			JSONObject json = getAppUpdateJson(false);
			return JsonUtil.getLong(json, "lastOfferVersionCode", 0);
		}

		private static JSONObject getAppUpdateJson(boolean write) {
			return JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "appUpdate", write);
		}

		public static void setLastOfferVersionCode(long code) {
			JSONObject json = getAppUpdateJson(true);
			JsonUtil.putLong(json, "lastOfferVersionCode", code);
			Options.getWrite().invalidate();
		}
	}

	/**
	 * These shake, tutorial-seen and digest flags live in SharedPreferences, not the JSON
	 * document, and each defaults to false.
	 */
	public static boolean isShakeEnabled() {
		return getBooleanOption("shakeEnabled", false);
	}

	public static boolean isLandscapeTutorialSeen() {
		return getBooleanOption("landscapeTutorialSeen", false);
	}

	public static boolean isTimeTutorialSeen() {
		return getBooleanOption("timeTutorialSeen", false);
	}

	public static boolean isWeatherTutorialSeen() {
		return getBooleanOption("weatherTutorialSeen", false);
	}

	public static boolean isLocationTutorialSeen() {
		return getBooleanOption("locationTutorialSeen", false);
	}

	public static boolean isOptionsTutorialSeen() {
		return getBooleanOption("optionsTutorialSeen", false);
	}

	public static boolean isDigestsDiscarded() {
		return getBooleanOption("digestsDiscarded", false);
	}

	/**
	 * Only ever sets the flag to true; no method in this class clears it.
	 */
	public static void setDigestsDiscarded() {
		setBooleanOption("digestsDiscarded", true);
	}

	/** The unlimited (paid) edition: the licence says so. */
	public static boolean isUnlimited() {
		return App.getInstance().getModel().getLicenseManager().isLicensed();
	}

	/**
	 * Reads a SharedPreferences long, defaulting to 0.
	 */
	public static long getLastActiveTime() {
		return getLongOption("lastActiveTime", 0);
	}

	public static void setLastLandscapeId(String id) {
		setStringOption("lastLandscapeId", id);
	}

	/** When the app last asked for the wallpaper's location permission. */
	public static GuideOption wallpaperPermissionRequest = new GuideOption("wallpaperPermissionRequest");

	/**
	 * Stores the raw long in SharedPreferences, unlike the activity-stop and app-destroy
	 * timestamps, which are kept as formatted strings.
	 */
	public static void setFragmentDestroyTimestamp(long gmt) {
		setLongOption("fragmentDestroyTimestamp", gmt);
	}

	/** The ad on leaving the app may show (ads themselves are never loaded here). */
	public static boolean isExitAdEnabled() {
		return getBooleanOption("exitAdEnabled", true);
	}
}
