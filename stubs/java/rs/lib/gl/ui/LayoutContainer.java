// Stand-in for the GL UI layout container (the engine is not rebuilt): its layout places the visible children.
package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.Layout;

public class LayoutContainer extends UiControl {
    private final Layout layout;
    private boolean autoLayout;

    public LayoutContainer(Layout layout) { this.layout = layout; }

    public Layout getLayout() { return layout; }

    public void setAutoLayout(boolean value) { autoLayout = value; }

    @Override
    protected void doLayout() {
        float[] size = layout.apply(getChildren());
        myWidth = Math.max(minWidth, size[0]);
        myHeight = Math.max(minHeight, size[1]);
        actualWidth = myWidth;
        actualHeight = myHeight;
    }
}
