package app.core;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag, and the last lines are kept
 * for reports.
 */
public final class AppLog {
    public static final String TAG = "yo";
    private static final int RECENT_LINES = 100;
    private static final java.util.ArrayDeque<String> recent = new java.util.ArrayDeque<>();

    /** Logs details such as parse times. */
    public static boolean verbose = false;
    /** Loader threads started in all, and those still running. */
    public static long totalThreadCount = 0;
    public static long runningThreadCount = 0;

    private AppLog() {
    }

    public static void log(String message) {
        print(Log.DEBUG, message);
    }

    public static void log(String tag, String message) {
        print(Log.DEBUG, tag + ": " + message);
    }

    public static void logFormat(String tag, String format, Object... args) {
        logf(tag, format, args);
    }

    public static void severe(String message) {
        print(Log.ERROR, message);
    }

    /** The app's version code, for reports. */
    public static long installVersionCode = 0;

    public static void debug(String tag, String format, Object... args) {
        logf(tag, format, args);
    }

    public static void debugf(String tag, String format, Object... args) {
        logf(tag, format, args);
    }

    public static void verbose(String tag, String format, Object... args) {
        if (verbose) logf(tag, format, args);
    }

    public static void error(String message, String details) {
        print(Log.ERROR, message + "\n" + details);
    }

    public static void logError(String message, String details) {
        error(message, details);
    }

    public static void putInfo(String key, String value) {
        rs.lib.mp.ErrorReporter.setString(key, value);
    }

    public static void putInt(String key, long value) {
        rs.lib.mp.ErrorReporter.setString(key, Long.toString(value));
    }

    public static void reportError(Exception e) {
        rs.lib.mp.ErrorReporter.report(e);
    }

    /** The last lines logged, for reports. */
    public static synchronized String getLogText() {
        return String.join("\n", recent);
    }

    private static synchronized void print(int priority, String message) {
        Log.println(priority, TAG, message);
        recent.addLast(message);
        if (recent.size() > RECENT_LINES) recent.removeFirst();
    }

    public static void logf(String tag, String format, Object... args) {
        print(Log.DEBUG, tag + ": " + String.format(format, args));
    }

    public static void trace(String message) {
        print(Log.VERBOSE, message);
    }

    public static void debug(String tag, String message) {
        print(Log.DEBUG, tag + ": " + message);
    }

    public static void info(String tag, String message) {
        print(Log.INFO, tag + ": " + message);
    }

    public static void info(String message) {
        print(Log.INFO, message);
    }

    /** Whether landscapes are kept through Android's storage access framework. */
    public static boolean useStorageAccessFramework = true;

    public static void warn(String tag, String message) {
        print(Log.WARN, tag + ": " + message);
    }

    public static void warn(String message) {
        print(Log.WARN, message);
    }

    public static void warning(String message) {
        warn(message);
    }

    /** A fault that should not happen, with its details. */
    public static void severe(String message, String details) {
        print(Log.ERROR, message + "\n" + details);
    }

    public static void logTagged(String tag, String format, Object... args) {
        print(Log.DEBUG, tag + ": " + (args.length == 0 ? format : String.format(format, args)));
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    public static void debug(String message) {
        print(Log.DEBUG, message);
    }

    public static void i(String message) {
        info(message);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void e(Throwable e) {
        logException(e);
    }

    /** A context value for the next error report. */
    public static void setExtra(String key, String value) {
        rs.lib.mp.ErrorReporter.setString(key, value);
    }

    public static String errorToString(Throwable e) {
        return rs.lib.mp.ExceptionUtil.format(e);
    }

    public static void logException(Throwable e) {
        print(Log.ERROR, e + "\n" + Log.getStackTraceString(e));
    }

    public static void w(String message) {
        warn(message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void e(String message, String details) {
        severe(message, details);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    /** A fault that must not happen. */
    public static void critical(String message) {
        severe(message);
    }

    /** A fault worth reporting, logged here. */
    public static void report(String message) {
        error(message);
    }

    public static void reportWithDetails(String message, String details) {
        severe(message, details);
    }

    public static void errorWithCause(String message, Throwable cause) {
        error(message);
        logException(cause);
    }

    /** Debug lines are worth building. */
    public static boolean debugEnabled = false;
    /** Set by tests: no background work is started. */
    public static boolean isTestMode = false;

    public static void info(String tag, String format, Object... args) {
        logf(tag, format, args);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        logFormat(tag, format, args);
    }

    public static void exception(Throwable e) {
        logException(e);
    }

    public static void logWarning(String message) {
        warn(message);
    }

    /** Whether the debug log is on. */
    public static boolean isDebug = false;

    public static void reportError(String message, String details) {
        severe(message, details);
    }

    public static void logError(String message) {
        error(message);
    }

}
