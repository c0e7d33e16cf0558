/*
 * Keeps the current guide item and a started flag; show replaces the item, and dispose clears it
 * along with the fragment.
 */
package yo.activity.guide;

import androidx.fragment.app.Fragment;

/** Shows one guide item at a time on the main screen. */
public class GuideController {
    private Fragment fragment;
    private GuideItem currentItem;
    private boolean started;

    public GuideController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        started = true;
    }

    public GuideItem getCurrentItem() {
        return currentItem;
    }

    public void show(GuideItem item) {
        // A second show replaces the first item; there is no queue.
        currentItem = item;
    }

    public void dispose() {
        currentItem = null;
        fragment = null;
    }
}
