// Stand-in for the GL stage engine's display container (the engine is not rebuilt): keeps its children in order and hands the stage on to them; layout runs on validate.
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();
    protected boolean myIsInvalid = true;

    public List<DisplayObject> getChildren() { return children; }

    public DisplayObject addChild(DisplayObject child) {
        return addChildAt(child, children.size());
    }

    public DisplayObject addChildAt(DisplayObject child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        child.doAdded();
        child.setStage(myStage);
        invalidate();
        return child;
    }

    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) return;
        child.setStage(null);
        child.doRemoved();
        child.parent = null;
        invalidate();
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.name)) return c;
        }
        return null;
    }

    @Override
    void setStage(Stage stage) {
        if (stage != null) super.setStage(stage);
        for (DisplayObject c : new ArrayList<>(children)) c.setStage(stage);
        if (stage == null) super.setStage(null);
    }

    @Override
    public void invalidate() {
        myIsInvalid = true;
    }

    public void invalidateAll() {
        invalidate();
        for (DisplayObject c : children) {
            if (c instanceof DisplayContainer) ((DisplayContainer) c).invalidateAll();
        }
    }

    /** Lays out this container, then its children, while it is on a stage. */
    @Override
    public void validate() {
        if (myIsInvalid && myStage != null) {
            myIsInvalid = false;
            doLayout();
        }
        for (DisplayObject c : new ArrayList<>(children)) c.validate();
    }

    protected void doLayout() {
    }

    @Override
    public void describe(StringBuilder sb, String indent) {
        if (!myVisible) return;
        super.describe(sb, indent);
        for (DisplayObject c : children) c.describe(sb, indent + "  ");
    }
}
