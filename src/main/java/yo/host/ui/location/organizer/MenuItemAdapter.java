/*
 * Adapts a fixed list of MenuItem2 entries to a ListView and reports row clicks through a Signal
 * instead of the list's own item listener. Rows are inflated from a menu layout or reused, the
 * title is bound, and each click dispatches the clicked entry to whoever subscribed via getClicks.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.mp.event.Signal;
import app.core.ui.view.ViewInflater;

import yo.app.R;

final class MenuItemAdapter extends BaseAdapter {
    private final List<MenuItem2> items;
    private final Signal<MenuItem2> clicks;

    public MenuItemAdapter(List<MenuItem2> items) {
        this.items = items;
        this.clicks = new Signal<>();
    }

    @Override
    public MenuItem2 getItem(final int position) {
        return this.items.get(position);
    }

    public final Signal<MenuItem2> getClicks() {
        return this.clicks;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the menu item's own id, not its position, so listeners see the action
        // number.
        return (long)this.items.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Recycled rows are reused; only a missing view is inflated, without attaching it to the
        // parent.
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = ViewInflater.from(context).inflate(R.layout.location_menu_list_item, parent, false);
        }
        if (convertView == null) {
            throw new IllegalStateException("Required value was null.");
        }
        final MenuItem2 item = this.items.get(position);
        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(item.getTitle());
        // The listener is replaced on every bind, so a recycled row always dispatches the item it
        // currently shows rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getClicks().dispatch(item);
            }
        });
        return convertView;
    }
}
