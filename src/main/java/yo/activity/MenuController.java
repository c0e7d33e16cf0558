/*
 * Builds the main screen's menu once the app is ready. The top bar's menu button opens an alert
 * listing the menu_items strings, and each string also becomes a toolbar button. Both routes end
 * in select, which maps a position to one of MainFragment's actions. The last dialog is kept so
 * Back can dismiss it, and dispose unhooks the button and drops the fragment so late clicks do
 * nothing.
 */
package yo.activity;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import core.lib.RsSystemContext;
import rs.lib.gl.ui.Button;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.app.R;

/** The main screen's menu: the top bar's menu button opens a list of the screen's entries; the toolbar gets a button for each. */
public class MenuController {
    private Fragment fragment;
    private Button button;
    private AlertDialog dialog;
    /** The click arrives off the main thread, so the menu opens on it. */
    private final EventListener<Event> clickListener = event -> RsSystemContext.geti().mainThreadController.post(() -> {
        // The fragment is null after dispose, so a click still waiting in the queue then opens
        // nothing.
        if (fragment != null) open();
        return null;
    });

    public MenuController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void restore() {
    }

    public void onAppReady() {
        // Needs the app view to exist, so this may only run after the screen is built.
        button = ((MainFragment) fragment).getAppController().getAppView().screen.getTopBar().getMenuButton();
        button.getTextField().setText(fragment.getString(R.string.menu_button));
        button.onClick.add(clickListener);
        String[] items = fragment.getResources().getStringArray(R.array.menu_items);
        ToolbarController toolbar = ((MainFragment) fragment).getAppController().getToolbarController();
        for (int i = 0; i < items.length; i++) {
            // The index is copied so each button's lambda keeps its own position, because a lambda
            // can't capture the changing i.
            int which = i;
            toolbar.addTool(items[i], () -> {
                if (fragment != null) select(which);
            });
        }
    }

    public void onStart() {
    }

    public void onLandscapeUpdated() {
    }

    public void open() {
        String[] items = fragment.getResources().getStringArray(R.array.menu_items);
        // Each open makes a new dialog and keeps only that one, for onBackPressed.
        dialog = new AlertDialog.Builder(fragment.getActivity()).setItems(items, (d, which) -> select(which)).show();
    }

    /** Runs the entry's action; the toolbar's buttons run the same. */
    private void select(int which) {
        MainFragment main = (MainFragment) fragment;
        // Positions follow menu_items: 0 weather settings, 1 settings, 2 weather report, 3 radar;
        // any other position, such as 4, shares.
        if (which == 0) main.openWeatherSettings();
        else if (which == 1) main.openSettings();
        else if (which == 2) main.showWeatherReportDialog();
        else if (which == 3) main.openRadar();
        else main.getShareController().share();
    }

    public boolean onBackPressed() {
        // Returns true only when it closed a showing menu, so the caller stops handling Back.
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.dismiss();
        return true;
    }

    public void dispose() {
        // The toolbar buttons keep their actions, which check for the null fragment instead.
        if (button != null) button.onClick.remove(clickListener);
        fragment = null;
    }
}
