// Stand-in for the GL UI's pressable skin (the engine is not rebuilt).
package rs.lib.gl.ui;

public interface IPressable {
    boolean isPressed();
    void setPressed(boolean value);
}
