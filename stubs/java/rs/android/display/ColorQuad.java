// Stand-in for the GL engine's colour quad (the engine is not rebuilt): a rectangle that keeps its four vertex colours and draws nothing.
package rs.android.display;

import rs.lib.mp.display.DisplayObject;

public class ColorQuad extends DisplayObject {
    private final int[] colors = new int[4];

    public void setVertexColor24(int index, int color) { colors[index] = color; }
}
