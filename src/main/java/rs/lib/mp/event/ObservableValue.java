/*
 * setValue compares with a null-safe equals, so only a real change dispatches, and it passes the
 * new value; the initial value is never dispatched.
 */
package rs.lib.mp.event;

/** A value whose listeners are told each new value that differs from the old one. */
public class ObservableValue<T> extends Signal<T> {
    private T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        if (value == null ? this.value == null : value.equals(this.value)) return;
        this.value = value;
        dispatch(value);
    }
}
