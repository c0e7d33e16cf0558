/*
 * Plain fields that AppReadyInput fills from a launch intent; each starts unset, zero or allowed.
 */
package yo.activity;

/** What the main screen was opened for: a location, a local day and time (0 for now). */
public class LaunchInfo {
    public String locationId;
    public long localDay;
    public long localTime;
    /** The purchase offer may show at this launch. */
    public boolean psiAllowed = true;
}
