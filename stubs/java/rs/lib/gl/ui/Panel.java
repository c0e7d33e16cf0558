// Stand-in for the GL UI panel (the engine is not rebuilt): a control around its content container.
package rs.lib.gl.ui;

public class Panel extends UiControl {
    private final LayoutContainer content;

    public Panel(LayoutContainer content) {
        this.content = content;
        addChild(content);
    }

    public LayoutContainer getContent() { return content; }
}
