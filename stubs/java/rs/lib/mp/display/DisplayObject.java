// Stand-in for the GL stage engine's display object (the engine is not rebuilt): it keeps name, parent, position, size, visibility and alpha, and draws nothing.
package rs.lib.mp.display;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

public class DisplayObject {
    public String name;
    public DisplayContainer parent;
    /** Set by the tree while the object is on a stage. */
    protected Stage myStage;
    protected float myX, myY, myWidth, myHeight;
    protected boolean myVisible = true;
    protected float myAlpha = 1f;
    protected float myScaleX = 1f, myScaleY = 1f, pivotX, pivotY;
    protected boolean myIsInteractive;
    private boolean myIsDisposed;
    public final Signal<Event> onMotion = new Signal<>();

    public float getX() { return myX; }
    public void setX(float v) { myX = v; }
    public float getY() { return myY; }
    public void setY(float v) { myY = v; }
    public float getWidth() { return myWidth; }
    public void setWidth(float v) { if (myWidth != v) { myWidth = v; invalidate(); } }
    public float getHeight() { return myHeight; }
    public void setHeight(float v) { if (myHeight != v) { myHeight = v; invalidate(); } }
    public void setSize(float w, float h) { setWidth(w); setHeight(h); }
    public boolean isVisible() { return myVisible; }
    public void setVisible(boolean v) { myVisible = v; }
    public float getAlpha() { return myAlpha; }
    public void setAlpha(float v) { myAlpha = v; }
    public float getScaleX() { return myScaleX; }
    public void setScaleX(float v) { myScaleX = v; }
    public float getScaleY() { return myScaleY; }
    public void setScaleY(float v) { myScaleY = v; }
    public float getScale() { return myScaleX; }
    public void setScale(float v) { myScaleX = v; myScaleY = v; }
    public float getPivotX() { return pivotX; }
    public void setPivotX(float v) { pivotX = v; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float v) { pivotY = v; }
    public boolean isInteractive() { return myIsInteractive; }
    public void setInteractive(boolean v) { myIsInteractive = v; }
    public Signal<Event> getOnMotion() { return onMotion; }

    /** The x on the stage: the sum of the offsets up the tree. */
    public float getScreenX() { return parent == null ? myX : parent.getScreenX() + myX; }

    public Stage getStage() { return myStage; }

    public ThreadController getThreadController() { return ThreadController.main; }

    public void invalidate() {
    }

    public void validate() {
    }

    public boolean isDisposed() { return myIsDisposed; }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        doDispose();
    }

    protected void doDispose() {
    }

    /** Called by the tree when this object joins or leaves a stage. */
    void setStage(Stage stage) {
        if (myStage == stage) return;
        if (myStage != null) doStageRemoved();
        myStage = stage;
        if (stage != null) doStageAdded();
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /** Called when this object is added to a parent. */
    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    /** One line a visible object, indented by depth: its class, name, box and text. */
    public void describe(StringBuilder sb, String indent) {
        if (!myVisible) return;
        sb.append(indent).append(this).append(" [").append(Math.round(myX)).append(',').append(Math.round(myY))
            .append(' ').append(Math.round(myWidth)).append('x').append(Math.round(myHeight)).append("]\n");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name == null ? "" : " " + name);
    }
}
