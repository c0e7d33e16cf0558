/*
 * Tracks offer and feature-seen state in the root options JSON through a singleton INSTANCE with a
 * private constructor. The static methods route through INSTANCE, while markRateSeen must be
 * called on it. Offer counters use keys built from the offer id: id photoLandscape gives
 * photoLandscapeOfferLaunchCount and photoLandscapeOfferLaunchDelta.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.time.TimeUtils;

import yo.lib.model.repository.Options;

public final class OfferOptions {

	public static final OfferOptions INSTANCE = new OfferOptions();

	/**
	 * photoLandscape gives 10 and every other id gives 2. The value serves both as the reset delta
	 * and as the fallback for an unstored launch count or delta.
	 */
	private final long getOfferDefaultDelta(String id) {
		switch (id) {
			case "photoLandscape":
				return 10;
		}
		return 2;
	}

	private final JSONObject getOptionsJson(boolean write) {
		Options options = Options.geti(write);
		JSONObject json = options.getJson();
		return json;
	}

	private final long getRateSeenGmt() {
		String timestamp = JsonUtil.getStringOr(getOptionsJson(false), "rateSeenGmt", null);
		return TimeUtils.parseGmt(timestamp);
	}

	private OfferOptions() {
	}

	/**
	 * Check if feature id seen by user.
	 * 
	 * @param featureId
	 * @return boolean
	 */
	public static final boolean isFeatureSeen(String featureId) {
		// A null id throws here instead of becoming part of a featureSeen_null key.
		if (featureId == null) {
			throw(new RuntimeException("featureId is null"));
		}
		return JsonUtil.getBooleanOr(INSTANCE.getOptionsJson(false), "featureSeen_" + featureId, false);
	}

	public static final long getLastSaleDate() {
		String timestamp = JsonUtil.getString(INSTANCE.getOptionsJson(false), "lastSaleDate");
		return TimeUtils.parseGmt(timestamp);
	}

	public static final long getOfferLaunchCount(String id) {
		return JsonUtil.getLong(INSTANCE.getOptionsJson(false), id + "OfferLaunchCount", INSTANCE.getOfferDefaultDelta(id));
	}

	public static final long getOfferLaunchDelta(String id) {
		return JsonUtil.getLong(INSTANCE.getOptionsJson(false), id + "OfferLaunchDelta", INSTANCE.getOfferDefaultDelta(id));
	}

	/**
	 * Check if random landscape purchase offer was seen.
	 * 
	 * @return boolean
	 */
	public static final boolean isRandomLandscapeOfferSeen() {
		return JsonUtil.getBooleanOr(INSTANCE.getOptionsJson(false), "randomLandscapeOfferSeen", false);
	}

	public static final boolean isRateReminderDue() {
		long rateSeenGmt = INSTANCE.getRateSeenGmt();
		// Falls back to the rate-click time from GeneralOptions when rate was never marked seen.
		// With neither recorded the reminder is due at once; otherwise it is due only after 365
		// days (31,536,000,000 ms) have passed.
		if (TimeUtils.isUnset(rateSeenGmt)) {
			rateSeenGmt = GeneralOptions.getRateClickedGmt();
		}
		if (TimeUtils.isUnset(rateSeenGmt)) {
			return true;
		}
		return rateSeenGmt + 31536000000L < TimeUtils.getCurrentGmt();
	}

	public static final void markFeatureSeen(String featureId) {
		if (featureId == null) {
			throw(new RuntimeException("featureId is null"));
		}
		JsonUtil.putBoolean(INSTANCE.getOptionsJson(true), "featureSeen_" + featureId, true);
		Options.getWrite().invalidate();
	}

	public static final void resetOffer(String id) {
		// Two separate writes, each followed by its own invalidate. The delta gets the id's
		// default and the count restarts at 0.
		setOfferLaunchDelta(id, INSTANCE.getOfferDefaultDelta(id));
		setOfferLaunchCount(id, 0L);
	}

	public static final void setLastSaleDate(long gmt) {
		String timestamp = TimeUtils.formatGmt(gmt);
		JsonUtil.putString(INSTANCE.getOptionsJson(true), "lastSaleDate", timestamp);
		Options.getWrite().invalidate();
	}

	public static final void setOfferLaunchCount(String id, long count) {
		JsonUtil.putLong(INSTANCE.getOptionsJson(true), id + "OfferLaunchCount", count);
		Options.getWrite().invalidate();
	}

	public static final void setOfferLaunchDelta(String id, long count) {
		JsonUtil.putLong(INSTANCE.getOptionsJson(true), id + "OfferLaunchDelta", count);
		Options.getWrite().invalidate();
	}

	public static final void setRandomLandscapeOfferSeen(boolean value) {
		JsonUtil.putBoolean(INSTANCE.getOptionsJson(true), "randomLandscapeOfferSeen", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Instance method, so callers use OfferOptions.INSTANCE.markRateSeen(); it stores the current
	 * GMT time that isRateReminderDue reads.
	 */
	public final void markRateSeen() {
		String timestamp = TimeUtils.formatGmt(TimeUtils.getCurrentGmt());
		JsonUtil.putString(getOptionsJson(true), "rateSeenGmt", timestamp);
		Options.getWrite().invalidate();
	}
}
