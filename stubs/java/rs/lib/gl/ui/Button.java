// Stand-in for the GL UI button (the engine is not rebuilt): a text field and an optional icon side by side; a tap fires onClick.
package rs.lib.gl.ui;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.TextField;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class Button extends UiControl {
    public static final int ICON_LEFT = 1;
    public static final int ICON_RIGHT = 2;
    public boolean transparent;
    public final Signal<Event> onClick = new Signal<>();
    /** The same signal as onClick, under the name the debug panel uses. */
    public final Signal<Event> onAction = onClick;
    public static final int STYLE_SMALL = 1;
    private int style;
    private final TextField textField = new TextField();
    private DisplayObject icon;
    private int iconPosition = ICON_LEFT;

    public Button() {
        addChild(textField);
    }

    public TextField getTextField() { return textField; }

    public TextField findTextField() { return textField; }

    public TextField getLabel() { return textField; }

    public void setStyle(int value) { style = value; }

    public DisplayObject getIcon() { return icon; }

    public void setIcon(DisplayObject value) {
        if (icon != null) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public void setIconPosition(int value) { iconPosition = value; }

    public void setPressedProperty(String name) {
    }

    public void setHoverProperty(String name) {
    }

    @Override
    protected void doLayout() {
        float iw = icon == null ? 0 : icon.getWidth();
        float tw = textField.getWidth();
        textField.setX(iconPosition == ICON_LEFT ? paddingLeft + iw : paddingLeft);
        if (icon != null) icon.setX(iconPosition == ICON_LEFT ? paddingLeft : paddingLeft + tw);
        myWidth = Math.max(minWidth, paddingLeft + iw + tw + paddingRight);
        myHeight = Math.max(minHeight, Math.max(textField.getHeight(), icon == null ? 0 : icon.getHeight()) + paddingBottom);
        actualWidth = myWidth;
        actualHeight = myHeight;
    }
}
