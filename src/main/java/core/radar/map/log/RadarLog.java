/*
 * Both switches are false by default, so nothing is logged until isEnabled is set. debug needs
 * both isDebug and isEnabled.
 */
package core.radar.map.log;

import app.core.AppLog;

/** The radar's log: lines go to AppLog when enabled, debug lines only in debug. */
public final class RadarLog {
    public static boolean isEnabled = false;
    public static boolean isDebug = false;

    private RadarLog() {
    }

    public static void log(String tag, String format, Object... args) {
        // With no args the format is passed as is, so a '%' in it is not read as a format.
        if (isEnabled) AppLog.log(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        if (isDebug) log(tag, format, args);
    }
}
