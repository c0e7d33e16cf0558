// Stand-in for the GL UI column layout (the engine is not rebuilt).
package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.mp.display.DisplayObject;

public class VerticalLayout extends Layout {
    @Override
    public float[] apply(List<DisplayObject> children) { return line(children, false); }
}
