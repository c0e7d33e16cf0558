// Stand-in for the GL UI container control (the engine is not rebuilt): a control that holds one content control.
package rs.lib.gl.ui;

public class ContainerControl extends UiControl {
    public ContainerControl(UiControl content) {
        addChild(content);
    }
}
