package rs.lib.mp.event;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners that dispatch calls in the order they were added. A listener removed during
 * a dispatch is not called afterwards, one added during a dispatch waits for the next one, and an
 * addOnce listener is removed before it is called.
 */
public class Signal<T> {
    private final List<EventListener<T>> listeners = new ArrayList<>();
    private final List<EventListener<T>> onceListeners = new ArrayList<>();

    public void add(EventListener<T> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void addListener(EventListener<T> listener) {
        add(listener);
    }

    public void addOnce(EventListener<T> listener) {
        add(listener);
        onceListeners.add(listener);
    }

    public void once(EventListener<T> listener) {
        addOnce(listener);
    }

    public void remove(EventListener<T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeListener(EventListener<T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    public boolean has(EventListener<T> listener) {
        return listeners.contains(listener);
    }

    public void dispatch(T value) {
        List<EventListener<T>> copy = new ArrayList<>(listeners);
        for (EventListener<T> listener : copy) {
            if (!listeners.contains(listener)) continue;
            if (onceListeners.remove(listener)) listeners.remove(listener);
            listener.onEvent(value);
        }
    }

    /** Dispatches with no value. */
    public void fire() {
        dispatch(null);
    }

    public void removeIfPresent(EventListener<T> listener) {
        remove(listener);
    }

    /** The same as add. */
    public void connect(EventListener<T> listener) {
        add(listener);
    }
}
