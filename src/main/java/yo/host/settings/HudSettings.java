/*
 * Reads and writes HUD flags in the shared options JSON under the "ui/hud" object, which holds
 * nested "landscapeOrganizer" and "locationSearchController" objects. Getters pass create=false
 * and fall back to a default when a key is absent. Setters pass create=true so the nested object
 * path is built, write the value, and then invalidate the writable options.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class HudSettings {

	/**
	 * The same create flag selects the options instance through Options.geti and decides whether
	 * "ui/hud" is added when it is absent.
	 */
	private static JSONObject getHudJson(boolean create) {
		JSONObject optionsJson = Options.geti(create).getJson();
		return JsonUtil.getOrCreateObject(optionsJson, "ui/hud", create);
	}

	public static String getLastGeoLocationId() {
		return JsonUtil.getStringOr(getLandscapeOrganizerJson(false), "lastGeoLocationId", null);
	}

	private static JSONObject getLandscapeOrganizerJson(boolean create) {
		return JsonUtil.getOrCreateObject(getHudJson(create), "landscapeOrganizer", create);
	}

	private static JSONObject getLocationSearchJson(boolean create) {
		return JsonUtil.getOrCreateObject(getHudJson(create), "locationSearchController", create);
	}

	public static boolean isUiVisible(String elementName) {
		// This reads through Options.getRead() and never creates anything; for elementName "hud"
		// it builds the same "ui/hud" key that isHudVisible uses.
		JSONObject uiJson = JsonUtil.getOrCreateObject(Options.getRead().getJson(), "ui/" + elementName, false);
		return JsonUtil.getBooleanOr(uiJson, "visible", true);
	}

	public static boolean isHudVisible() {
		// Visible by default, so an options tree with no stored value shows the HUD.
		return JsonUtil.getBooleanOr(getHudJson(false), "visible", true);
	}

	public static boolean isKeyboardVisible() {
		// Defaults to true, like the other visibility flags here.
		return JsonUtil.getBooleanOr(getLocationSearchJson(false), "keyboardVisible", true);
	}

	public static void setHudVisible(boolean value) {
		JSONObject json = getHudJson(true);
		JsonUtil.putBoolean(json, "visible", value);
		Options.getWrite().invalidate();
	}

	public static void setLastGeoLocationId(String id) {
		JSONObject json = getLandscapeOrganizerJson(true);
		JsonUtil.putString(json, "lastGeoLocationId", id);
		Options.getWrite().invalidate();
	}

	public static void setKeyboardVisible(boolean value) {
		JSONObject json = getLocationSearchJson(true);
		JsonUtil.putBoolean(json, "keyboardVisible", value);
		Options.getWrite().invalidate();
	}

	/** Whether the organizer panel was left expanded. */
	public static boolean isSearchExpanded() {
		// Defaults to false, unlike the visibility getters.
		return JsonUtil.getBooleanOr(getLocationSearchJson(false), "searchExpanded", false);
	}

	public static void setSearchExpanded(boolean value) {
		JSONObject json = getLocationSearchJson(true);
		JsonUtil.putBoolean(json, "searchExpanded", value);
		Options.getWrite().invalidate();
	}
}
