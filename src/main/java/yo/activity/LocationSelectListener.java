/*
 * A callback with the chosen location id and its home flag.
 */
package yo.activity;

/** Told which location the organizer selected, and whether it is home. */
public interface LocationSelectListener {
    void onLocationSelected(String locationId, boolean home);
}
