/*
 * The callback that Signal.dispatch calls with each dispatched value.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T e);
}
