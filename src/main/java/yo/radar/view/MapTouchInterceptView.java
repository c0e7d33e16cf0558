/*
 * The decision is made once per gesture, on its down event, and kept in intercepting until the up
 * event. Once a touch is taken, the rest of the gesture goes to onTouchEvent instead of the map.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Signal;

/**
 * Lays over the map and takes a touch away from it when interceptFilter accepts its down event;
 * the touch's up event is then handed to onInterceptedTouch.
 */
public class MapTouchInterceptView extends FrameLayout {
    public Function1<MotionEvent, Boolean> interceptFilter;
    public final Signal<MotionEvent> onInterceptedTouch = new Signal<>();
    private boolean intercepting;

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A null filter never intercepts.
            intercepting = interceptFilter != null && interceptFilter.invoke(event);
        }
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a touch not taken lets it go on to the views below.
        if (!intercepting) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Reset before the dispatch, so a listener already sees the view ready for the next
            // gesture.
            intercepting = false;
            onInterceptedTouch.dispatch(event);
        }
        return true;
    }
}
