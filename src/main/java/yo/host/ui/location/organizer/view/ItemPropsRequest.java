/*
 * Immutable pair of a row's button view and its LocationItem, both set once in the constructor.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

/** A tap on a row's info button: the button (the menu's anchor) and the row's item. */
public final class ItemPropsRequest {
    public final View view;
    public final LocationItem item;

    public ItemPropsRequest(View view, LocationItem item) {
        this.view = view;
        this.item = item;
    }
}
