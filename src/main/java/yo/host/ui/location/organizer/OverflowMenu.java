/*
 * Shows a per-location overflow popup and reports the chosen action as a SelectionEvent on the
 * selected signal. show builds the entries from the item's home and favorite flags, wires adapter
 * clicks to dispatch the event and then dismiss, and sizes the list to its measured content.
 * Dismissal, by selection or touching outside, runs dismissPopup, which clears the popup reference
 * and removes every listener from selected, so callers must subscribe again before each show. Only
 * one popup may be open at a time.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.core.AppLog;
import rs.lib.mp.event.Signal;
import app.core.popup.PopupUtil;
import app.core.ui.view.ViewInflater;

import rs.lib.mp.DebugConfig;
import rs.lib.mp.event.Listeners;
import rs.lib.mp.locale.RsLocale;

import yo.activity.ListViewUtil;
import yo.app.R;
import yo.host.ui.location.organizer.view.LocationItem;

public final class OverflowMenu {
    private PopupWindow popup;
    public final Signal<SelectionEvent> selected = new Signal<>();

    /**
     * Menu ids map to actions: 0 Change, 1 Delete, 2 Properties, 3 Set as Home, 4 Make UnFavored.
     * A home item gets 0 and 2; any other item gets 1, 2 and 3; 4 is added only in dev mode for
     * favorites.
     */
    private final List<MenuItem2> buildMenuItems(LocationItem item) {
        List<MenuItem2> items = new ArrayList<>();
        if (item.isHome) {
            items.add(new MenuItem2(0, RsLocale.get("Change")));
        }

        if (!item.isHome) {
            items.add(new MenuItem2(1, RsLocale.get("Delete")));
        }

        items.add(new MenuItem2(2, RsLocale.get("Properties")));
        if (!item.isHome) {
            items.add(new MenuItem2(3, RsLocale.get("Set as Home")));
        }

        if (DebugConfig.devMode) {
            if (item.favorite) {
                items.add(new MenuItem2(4, "Make UnFavored"));
            }
        }

        return items;
    }

    private final void dismissPopup() {
        PopupWindow window = this.popup;
        if (window != null) {
            window.dismiss();
            this.popup = null;
        }

        // Listeners are dropped on every dismissal, so a subscriber from one showing never
        // receives events from the next.
        this.selected.removeAll();
    }

    public final void show(final Activity activity, View anchor, final LocationItem item) {
        boolean canShow;
        // A second show while a popup is still open fails the check below.
        if (this.popup == null) {
            canShow = true;
        } else {
            canShow = false;
        }

        if (!canShow) {
            throw new IllegalStateException("Check failed.".toString());
        } else {
            View popupView = ViewInflater.from(activity).inflate(R.layout.location_menu_layout, null);
            View list = popupView.findViewById(R.id.list);
            ListView listView = (ListView)list;
            List<MenuItem2> menuItems = this.buildMenuItems(item);
            MenuItemAdapter adapter = new MenuItemAdapter(menuItems);
            listView.setAdapter(adapter);
            PopupWindow popup = new PopupWindow(activity);
            popup.setContentView(popupView);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.overflow_rect));
            popup.setOutsideTouchable(true);
            PopupUtil.setElevation(popup, 8.0F);
            adapter.getClicks().add(Listeners.create(new Function1<MenuItem2, Unit>() {
                public final void select(MenuItem2 it) {
                    if (it == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    } else {
                        // The event is dispatched before dismissing, because dismissal removes all
                        // listeners from selected.
                        selected.dispatch(new SelectionEvent(it.getId(), item));
                        PopupWindow popup = getPopup(OverflowMenu.this);
                        if (popup != null) {
                            popup.dismiss();
                        }

                    }
                }

                @Override
                public Unit invoke(MenuItem2 it) {
                    this.select(it);
                    return Unit.INSTANCE;
                }
            }));
            int bestWidth = ListViewUtil.measureContentWidth(activity, adapter);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // The list is made 5% wider than its measured content, e.g. 200 px becomes 210 px.
            layoutParams.width = (int)((float)bestWidth * 1.05F);
            // Routes every dismissal, including outside touches, through dismissPopup so state and
            // listeners are reset.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    OverflowMenu.this.dismissPopup();
                }
            });
            View root = activity.findViewById(R.id.main_content);
            popup.setAnimationStyle(R.style.PopupAnimation);

            try {
                boolean isRtl = RsLocale.isRtl;
                popup.showAsDropDown(anchor);
                // The reference is stored only after showing succeeds, so a failed show leaves the
                // menu able to show again.
                this.popup = popup;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static final void dismissFrom(OverflowMenu menu) {
        menu.dismissPopup();
    }

    public static final PopupWindow getPopup(OverflowMenu menu) {
        return menu.popup;
    }
}
