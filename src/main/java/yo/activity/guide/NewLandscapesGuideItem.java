/*
 * A guide item with no state beyond its base, for the new landscapes.
 */
package yo.activity.guide;

/** The guide that points at the landscapes newly added to the app. */
public class NewLandscapesGuideItem extends GuideItem {
    public NewLandscapesGuideItem(GuideController controller) {
        super(controller);
    }
}
