/*
 * Downloads a weather JSON document for one WeatherRequest and checks it before finishing. The
 * nested factory turns the request into a query URL. The task reports its start and finish to the
 * WeatherManager singleton. onJsonReady accepts the reply only when it is a JSON object whose
 * "weather/updateTime" value parses to a set time.
 */
package app.weather.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.server.ServerSettings;

import rs.lib.mp.DebugConfig;
import rs.lib.mp.ErrorReporter;
import app.core.AppLog;
import rs.lib.mp.RsError;
import rs.lib.mp.collections.OrderedMap;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.util.CacheBuster;

public final class WeatherDownloadTask extends JsonDownloadTask {
    public static final WeatherUrlFactory factory = new WeatherUrlFactory(null);
    private final WeatherRequest request;

    public static final class WeatherUrlFactory {
        private WeatherUrlFactory() {
        }

        public static final String createUrl(WeatherUrlFactory weatherUrlFactory, WeatherRequest weatherRequest) {
            return weatherUrlFactory.buildUrl(weatherRequest);
        }

        /**
         * Appends parts in a fixed order: request, location, optional provider and station, the
         * request's own params plus force_update and no_cache, server extra params, version,
         * background, citem, output format, manual, then the server suffix. Take request
         * "current", location "gn:123", nothing optional set, useCache true, no extra params and
         * version 0. The result is the base URL, then
         * "?request=current&location=gn:123&output=json&format=2", then the suffix.
         */
        private final String buildUrl(WeatherRequest weatherRequest) {
            String url = ServerSettings.server.getBaseUrl() + "?";
            url = url + "request=" + weatherRequest.getRequestId();
            url = url + "&location=" + weatherRequest.getLocationId();
            if (weatherRequest.getSelectedProviderId() != null) {
                url = url + "&provider=" + weatherRequest.getSelectedProviderId();
            }
            if (weatherRequest.getStationId() != null) {
                url = url + "&station=" + weatherRequest.getStationId();
            }
            // A copy is made so the flags added below do not land in the request's own params map.
            // Because it is a HashMap, these pairs appear in no fixed order.
            Map params = new HashMap();
            params.putAll(weatherRequest.params);
            if (weatherRequest.getIgnoreServerCache()) {
                params.put("force_update", "true");
            }
            if (!weatherRequest.getUseCache()) {
                // The cache-busting no_cache value is added when useCache is false.
                params.put("no_cache", CacheBuster.value());
            }
            Set<Map.Entry> entrySet = params.entrySet();
            for (Map.Entry entry : entrySet) {
                url = url + "&" + ((String) entry.getKey()) + "=" + ((String) entry.getValue());
            }
            OrderedMap<String, String> extraParams = ServerSettings.extraParams;
            // An extra param with a null value is added as a bare key with no "=".
            for (String key : extraParams.keys()) {
                String value = extraParams.get(key);
                if (value != null) {
                    url = url + "&" + key + "=" + value;
                } else {
                    url = url + "&" + key;
                }
            }
            int version = ServerSettings.version;
            // A version of 0 means no version parameter is sent.
            if (version != 0) {
                url = url + "&version=" + version;
            }
            if (weatherRequest.background) {
                url = url + "&background";
            }
            if (weatherRequest.citem != null) {
                url = url + "&citem=" + weatherRequest.citem;
            }
            url = url + "&output=json&format=2";
            if (weatherRequest.manual) {
                url = url + "&manual";
            }
            return url + ServerSettings.server.getUrlSuffix();
        }

        public WeatherUrlFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The URL is built once here, so changing the request afterwards does not alter this task's
     * URL. Manual requests also force a reload.
     */
    public WeatherDownloadTask(WeatherRequest weatherRequest) {
        super(WeatherUrlFactory.createUrl(factory, weatherRequest));
        setForceReload(weatherRequest.manual);
        this.request = weatherRequest;
    }

    /**
     * A null json throws. A reply that is not an object is reported and ends the task with an
     * "Error" error. A missing or unparsable update time is reported with the raw string and the
     * URL and ends with "Update error"; when debug config is enabled it is thrown instead. Only a
     * valid update time reaches done().
     */
    @Override
    protected void onJsonReady() {
        JsonElement json = getJson();
        if (json == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        if (!(json instanceof JsonObject)) {
            ErrorReporter.instance.report(new IllegalStateException("Not a json object"));
            errorFinish(new RsError("error", RsLocale.get("Error"), "Not a json object"));
            return;
        }
        // The "weather/updateTime" path is passed to JsonHelper.getJsonObject, and the "value"
        // string is read from the object it returns.
        String string = JsonHelper.getString(JsonHelper.getJsonObject((JsonObject) json, "weather/updateTime"), "value");
        if (TimeUtils.isUnset(TimeUtils.parseIso(string))) {
            ErrorReporter.instance.setParam("updateTimeString", string);
            ErrorReporter.instance.setParam("url", getUrl());
            IllegalStateException illegalStateException = new IllegalStateException("updateTime missing");
            if (DebugConfig.enabled) {
                throw illegalStateException;
            }
            ErrorReporter.instance.report(illegalStateException);
            errorFinish(new RsError("error", RsLocale.get("Update error")));
            return;
        }
        done();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // The superclass finishes first, so the manager sees a completed task.
        super.doFinish(event);
        WeatherManager.companion.getInstance().onServerRequestFinished(this);
    }

    @Override
    protected void doStart() {
        AppLog.log("WeatherDownloadTask.doStart(), request...\n" + this.request);
        // The manager is told before super.doStart begins the download.
        WeatherManager.companion.getInstance().onTaskStart(this);
        super.doStart();
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }
}
