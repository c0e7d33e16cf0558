// Stand-in for the GL UI image button (the engine is not rebuilt): a button with a background image and a label.
package rs.lib.gl.ui;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.TextField;

public class ImageButton extends Button {
    public ImageButton(DisplayObject skin, DisplayObject image) {
        if (image != null) addChildAt(image, 0);
    }

    public void setLabelText(String value) {
        getTextField().setText(value);
        invalidate();
    }

    public TextField getTxt() { return getTextField(); }
}
