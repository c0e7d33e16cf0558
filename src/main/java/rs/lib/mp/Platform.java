/*
 * A static slot for the running platform, null until assigned, and an Android flag that starts
 * true.
 */
package rs.lib.mp;

/** The platform the program runs on; the host sets the instance at start. */
public class Platform {
    public static Platform instance;
    /** The program runs on Android (the code is shared with other platforms). */
    public static boolean isAndroid = true;
}
