// Stand-in for the GL UI text button (the engine is not rebuilt).
package rs.lib.gl.ui;

import rs.lib.mp.display.TextField;

public class TextButton extends Button {
    public void setText(String value) {
        getTextField().setText(value);
        invalidate();
    }

    public TextField getLabel() { return getTextField(); }
}
