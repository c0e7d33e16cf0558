/*
 * ArrayAdapter whose getView fills a recycled or newly inflated row from the PropertyItem at that
 * position, using the layout id that the superclass also receives.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import common.core.property.PropertyItem;
import yo.app.R;

/** Shows property rows (title and summary); each row's tag is its item. */
public class PropertyListAdapter extends ArrayAdapter<PropertyItem> {
    private final int layoutId;

    public PropertyListAdapter(Context context, int layoutId, List<PropertyItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, so every field below is set on each bind, replacing
        // the previous item's values.
        if (view == null) view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        PropertyItem item = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        TextView summary = view.findViewById(R.id.summary);
        summary.setText(item.summary);
        // A null or empty summary hides the line; for example, "" gives GONE.
        summary.setVisibility(item.summary == null || item.summary.isEmpty() ? View.GONE : View.VISIBLE);
        // The tag lets a click handler get the item straight from the row view.
        view.setTag(item);
        return view;
    }
}
