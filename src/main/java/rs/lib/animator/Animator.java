/*
 * Base for animators: subclasses call dispatchEnd when they finish, and listeners are called from
 * a copy, so a listener may add or remove listeners inside its callback.
 */
package rs.lib.animator;

import java.util.ArrayList;
import java.util.List;

/** A tween over time; its listeners hear when it ends (also when it is cancelled). */
public abstract class Animator {
    public interface AnimatorListener {
        void onAnimationEnd(Animator animator);
    }

    protected final List<AnimatorListener> listeners = new ArrayList<>();

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        listeners.remove(listener);
    }

    protected void dispatchEnd() {
        for (AnimatorListener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }
}
