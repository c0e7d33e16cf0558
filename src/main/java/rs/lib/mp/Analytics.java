/*
 * Writes event names, parameters and user properties to the app log through AppLog; a missing
 * parameter map prints as null.
 */
package rs.lib.mp;

import java.util.Map;

import app.core.AppLog;

/** App events; this program sends them nowhere and only logs them. */
public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Map<String, String> params) {
        AppLog.log("analytics: " + name + " " + params);
    }

    public static void setUserProperty(String name, String value) {
        AppLog.log("analytics: user " + name + "=" + value);
    }
}
