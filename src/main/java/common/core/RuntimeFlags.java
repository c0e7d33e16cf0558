/*
 * A single static switch, false by default, that callers may change at any time.
 */
package common.core;

/** Switches set at run time; preferGeoLandscape makes the geo-location landscape win over the location's own. */
public final class RuntimeFlags {
    public static boolean preferGeoLandscape = false;

    private RuntimeFlags() {
    }
}
