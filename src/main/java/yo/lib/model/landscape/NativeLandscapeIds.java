/*
 * Shares the very array of RandomLandscapeController.LANDSCAPES, not a copy, so both always hold
 * the same ids.
 */
package yo.lib.model.landscape;

import yo.host.RandomLandscapeController;

/** The ids of the landscapes that come with the app (those the random landscape choice draws from). */
public class NativeLandscapeIds {
    public static final String[] IDS = RandomLandscapeController.LANDSCAPES;
}
