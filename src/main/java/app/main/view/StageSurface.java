package app.main.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.mp.event.Signal;

/** The view the stage is shown in; it hands each touch on through onTouch. */
public class StageSurface extends View {
    public final Signal<MotionEvent> onTouch = new Signal<>();

    public StageSurface(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onTouch.dispatch(event);
        return true;
    }
}
