package rs.lib.mp;

import app.core.AppLog;

/** Faults that the program reports without stopping. */
public class ErrorLog {
    public static final ErrorLog instance = new ErrorLog();

    public void report(Throwable e) {
        AppLog.logException(e);
    }
}
