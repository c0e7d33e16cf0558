/*
 * Keeps its state in actionState and flips it on each click, before firing the matching signal.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.RsLocale;

/** Play and pause in one button: a click while it shows play fires onPlay, while it shows pause onPause. */
public class RadarPlayButton extends Button {
    public final Signal<Event> onPlay = new Signal<>();
    public final Signal<Event> onPause = new Signal<>();
    private int actionState;

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActionState(0);
        setOnClickListener(v -> {
            // The state changes before the dispatch, so a listener reading getActionState sees the
            // new one: after a play click it is 1.
            boolean play = actionState == 0;
            setActionState(play ? 1 : 0);
            (play ? onPlay : onPause).dispatch(null);
        });
    }

    /** 0: shows play (not playing), 1: shows pause (playing). */
    public void setActionState(int state) {
        actionState = state;
        // setActionState fires no signal, so code can sync the button to the player without
        // causing a loop.
        setText(RsLocale.get(state == 0 ? "Play" : "Pause"));
    }

    public int getActionState() {
        return actionState;
    }
}
