// Stand-in for the GL engine's touch event (the engine is not rebuilt): a motion event that ends a tap.
package rs.android.display;

import rs.lib.pixi.RsMotionEvent;

public class TouchEvent extends RsMotionEvent {
    public TouchEvent(int action) {
        super(action);
    }

    public boolean isTap() { return isEnd(); }
}
