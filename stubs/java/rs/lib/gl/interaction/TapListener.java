// Stand-in for the GL engine's tap detector (the engine is not rebuilt): a touch that ends on the object it began on is a tap.
package rs.lib.gl.interaction;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.pixi.RsMotionEvent;

public class TapListener {
    private DisplayObject target;
    private Callback callback;
    private boolean began;
    private final EventListener<Event> onMotion = e -> {
        RsMotionEvent m = (RsMotionEvent) e;
        if (m.isBegan()) began = true;
        else if (m.isEnd() && began) {
            began = false;
            callback.handle(m);
        }
    };

    public void add(DisplayObject target, Callback callback) {
        this.target = target;
        this.callback = callback;
        target.onMotion.add(onMotion);
    }

    public void remove() {
        if (target != null) target.onMotion.remove(onMotion);
        target = null;
    }

    public abstract static class Callback {
        public abstract void handle(RsMotionEvent e);
    }
}
