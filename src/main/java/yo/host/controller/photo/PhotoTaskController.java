/*
 * Holds no state, so dispose() has nothing to release.
 */
package yo.host.controller.photo;

/** Runs the photo-landscape tasks of the main screen; none is running until one is made. */
public class PhotoTaskController {
    public void dispose() {
    }
}
