package app.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;

/** The layout inflater of a context. */
public final class ViewInflater {
    private ViewInflater() {
    }

    public static LayoutInflater from(Context context) {
        return LayoutInflater.from(context);
    }
}
