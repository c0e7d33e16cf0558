/*
 * Tracks an open flag; close() fires onClose only on the step from open to closed.
 */
package yo.host.controller.search;

import androidx.fragment.app.Fragment;

import rs.lib.mp.event.Signal;

/** The main screen's search panel: open until it is closed; onClose fires on close. */
public class SearchPanel {
    public final Signal<rs.lib.mp.event.Event> onClose = new Signal<>();
    private Fragment fragment;
    private boolean open;

    public SearchPanel(Fragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        open = true;
    }

    public void close() {
        // A second close, or a close before open(), does nothing, so onClose fires at most once
        // per open.
        if (!open) {
            return;
        }
        open = false;
        onClose.dispatch(new rs.lib.mp.event.Event("close"));
    }

    public void dispose() {
        fragment = null;
    }
}
