// Stand-in for the GL engine's touch event (the engine is not rebuilt): its phase and whether a handler took it.
package rs.lib.pixi;

import rs.lib.mp.event.Event;

public class RsMotionEvent extends Event {
    public static final int BEGAN = 0, MOVE = 1, END = 2;
    public final int action;
    public boolean consumed;
    public boolean handled;

    public RsMotionEvent(int action) {
        super("motion");
        this.action = action;
    }

    public boolean isBegan() { return action == BEGAN; }
    public boolean isMove() { return action == MOVE; }
    public boolean isEnd() { return action == END; }
}
