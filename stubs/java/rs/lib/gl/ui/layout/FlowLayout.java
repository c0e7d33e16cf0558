// Stand-in for the GL UI flow layout (the engine is not rebuilt): the visible children in a row with a gap, inside a padding.
package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.mp.display.DisplayObject;

public class FlowLayout extends Layout {
    private float padding;

    public void setAlign(int value) { alignment = value; }

    public void setPadding(float value) { padding = value; }

    @Override
    public float[] apply(List<DisplayObject> children) {
        float[] size = line(children, true);
        for (DisplayObject c : children) {
            c.setX(c.getX() + padding);
            c.setY(padding);
        }
        return new float[]{size[0] + 2 * padding, size[1] + 2 * padding};
    }
}
