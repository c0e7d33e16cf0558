// Stand-in for the GL UI slider (the engine is not rebuilt): a value between min and max with a label; a change fires onValueChange.
package rs.lib.gl.ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class Slider extends UiControl {
    public final Signal<Event> onValueChange = new Signal<>();
    private float min, max = 1, value;
    private String label;
    private ValueFormatter formatter;

    public void setMin(float v) { min = v; }
    public void setMax(float v) { max = v; }
    public float getValue() { return value; }

    public void setValue(float v) {
        v = Math.max(min, Math.min(max, v));
        if (value == v) return;
        value = v;
        onValueChange.dispatch(new Event(Event.CHANGE));
    }

    public String getLabel() { return label; }
    public void setLabel(String v) { label = v; }
    public void setFormatter(ValueFormatter f) { formatter = f; }

    /** The label and the formatted value, as the slider shows them. */
    public String getText() {
        return (label == null ? "" : label) + (formatter == null ? String.valueOf(value) : formatter.format(value));
    }

    public abstract static class ValueFormatter {
        public abstract String format(float value);
    }
}
