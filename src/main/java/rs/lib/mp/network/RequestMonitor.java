/*
 * Writes one log line per request: the url, then " (manual)" when the flag is set, then the name.
 */
package rs.lib.mp.network;

import app.core.AppLog;

/** Logs every network request that the program makes. */
public final class RequestMonitor {
    private RequestMonitor() {
    }

    public static void onRequest(String url, Exception constructionStack, String name, boolean manual) {
        AppLog.log("request: " + url + (manual ? " (manual)" : "") + ", " + name);
    }
}
