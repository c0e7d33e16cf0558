/*
 * Matches list entries by location: the condition holds only when the current item is a
 * LocationItem whose locationId equals the key given at construction, and fails for every other
 * kind of OrganizerItem.
 */
package yo.host.ui.location.organizer;

import app.core.list.ListUtil;

import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.OrganizerItem;

class ItemMatcher extends ListUtil.ListCondition<OrganizerItem> {
    final String key;

    ItemMatcher(LocationSearchController controller, String key) {
        super();
        this.key = key;
    }

    @Override
    protected boolean condition() {
        Object item = this.item;
        // A non-location entry can never match, so it is rejected before any cast.
        if(!(item instanceof LocationItem)) {
            return false;
        } else if(!this.key.equals(((LocationItem)item).locationId)) {
            return false;
        } else {
            return true;
        }
    }
}
