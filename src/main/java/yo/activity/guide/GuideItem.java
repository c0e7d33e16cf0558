/*
 * A guide step tied to the controller that shows it, plus a forced flag.
 */
package yo.activity.guide;

/** A guide step shown on the main screen; a forced item is shown even when guides were seen. */
public class GuideItem {
    public final GuideController controller;
    public boolean forced;

    public GuideItem(GuideController controller) {
        this.controller = controller;
    }
}
