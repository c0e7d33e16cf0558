/*
 * Global static switches, false by default, that screen code reads at run time and any code may
 * change.
 */
package common.android;

/** Switches of the screens' behaviour. */
public final class UiFlags {
    /** Any touch on the organizer's container closes it, even one inside the panel. */
    public static boolean outsideClose = false;
    /** The same, in landscape orientation only. */
    public static boolean landscapeOutsideClose = false;

    private UiFlags() {
    }
}
