package app.core;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public final class AppLog {
    public static final String TAG = "yo";

    /** Logs details such as parse times. */
    public static boolean verbose = false;
    /** Loader threads started in all, and those still running. */
    public static long totalThreadCount = 0;
    public static long runningThreadCount = 0;

    private AppLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void logFormat(String tag, String format, Object... args) {
        logf(tag, format, args);
    }

    public static void severe(String message) {
        Log.e(TAG, message);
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
        Log.e(TAG, message + "\n" + details);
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

    /** The recent log lines, for reports; the log lives in android.util.Log. */
    public static String getLogText() {
        return "";
    }

    public static void logf(String tag, String format, Object... args) {
        Log.d(TAG, tag + ": " + String.format(format, args));
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void info(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Whether landscapes are kept through Android's storage access framework. */
    public static boolean useStorageAccessFramework = true;

    public static void warn(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message) {
        warn(message);
    }

    /** A fault that should not happen, with its details. */
    public static void severe(String message, String details) {
        Log.e(TAG, message + "\n" + details);
    }

    public static void logTagged(String tag, String format, Object... args) {
        Log.d(TAG, tag + ": " + (args.length == 0 ? format : String.format(format, args)));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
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
        Log.e(TAG, e.toString(), e);
    }
}
