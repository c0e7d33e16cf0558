// Stand-in for the GL UI text button (the engine is not rebuilt).
package rs.lib.gl.ui;

public class TextButton extends Button {
    public void setText(String value) {
        getTextField().setText(value);
        invalidate();
    }
}
