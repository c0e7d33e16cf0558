/*
 * A piece of a widget's views: the controller starts and stops it and has it write its content
 * into the RemoteViews.
 */
package yo.widget;

import android.widget.RemoteViews;

/** A part of a widget's views that its controller starts, stops and lets fill the views. */
public abstract class WidgetPart {
    protected final WidgetController controller;
    public boolean hidden;

    public WidgetPart(WidgetController controller) {
        this.controller = controller;
    }

    protected void setText(RemoteViews views, int viewId, CharSequence text) {
        // Unlike WidgetController.updateText, this sets no text colour.
        views.setTextViewText(viewId, text);
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void updateContent(RemoteViews views);
}
