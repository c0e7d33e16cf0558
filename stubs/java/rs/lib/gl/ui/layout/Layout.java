// Stand-in for the GL UI layouts (the engine is not rebuilt): places the visible children in a row or a column with a gap; this base keeps them where they are.
package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.mp.display.DisplayObject;

public class Layout {
    public boolean centerVertically;
    protected float gap;
    protected int alignment;

    public void setGap(float value) { gap = value; }
    public void setGap(int value) { gap = value; }
    public void setAlignment(int value) { alignment = value; }

    /** Places the children; returns the width and height they take. */
    public float[] apply(List<DisplayObject> children) {
        float w = 0, h = 0;
        for (DisplayObject c : children) {
            if (!c.isVisible()) continue;
            w = Math.max(w, c.getX() + c.getWidth());
            h = Math.max(h, c.getY() + c.getHeight());
        }
        return new float[]{w, h};
    }

    protected float[] line(List<DisplayObject> children, boolean horizontal) {
        float along = 0, across = 0;
        for (DisplayObject c : children) {
            if (!c.isVisible()) continue;
            if (along > 0) along += gap;
            if (horizontal) c.setX(along); else c.setY(along);
            along += horizontal ? c.getWidth() : c.getHeight();
            across = Math.max(across, horizontal ? c.getHeight() : c.getWidth());
        }
        return horizontal ? new float[]{along, across} : new float[]{across, along};
    }
}
