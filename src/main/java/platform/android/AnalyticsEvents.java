/*
 * Event name constants, so every caller logs the same string.
 */
package platform.android;

/** The names of the analytics events the app logs. */
public class AnalyticsEvents {
    public static final String RATE = "rate";
}
