/*
 * Does no touch handling itself; onTouch subscribers decide what a touch means.
 */
package app.main.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** The view the stage is shown in; it hands each touch on through onTouch, as an event carrying the MotionEvent. */
public class StageSurface extends View {
    public final Signal<Event> onTouch = new Signal<>();

    public StageSurface(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onTouch.dispatch(new DataEvent("touch", event));
        // Returning true claims every gesture, so the view goes on receiving the move and up
        // events that follow a down.
        return true;
    }
}
