/*
 * An ArrayAdapter of label and value pairs.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/** A list of labelled items, each shown in the text view of the item layout. */
public class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {
    /**
     * The adapter shows an item's toString in its text view, so the user sees the label and value
     * is carried along.
     */
    public static class Item {
        public final String label;
        public final String value;

        public Item(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public SimpleListAdapter(Context context, int layout, int textViewId, Item[] items) {
        super(context, layout, textViewId, items);
    }
}
