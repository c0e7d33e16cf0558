// Stand-in for the GL UI control (the engine is not rebuilt): inits when it joins a stage, keeps its press state, paddings and sizes; a target alpha is reached at once.
package rs.lib.gl.ui;

import rs.lib.mp.display.DisplayContainer;

public class UiControl extends DisplayContainer {
    public boolean supportsRtl;
    public boolean buttonMode;
    public float minTouchWidth, minTouchHeight;
    protected float actualWidth, actualHeight;
    protected boolean myIsPressed;
    protected Object mySkin;
    protected float minWidth, minHeight, paddingLeft, paddingRight, paddingTop, paddingBottom;
    private boolean myIsInitialized;

    public void init() {
        if (myIsInitialized) return;
        myIsInitialized = true;
        doInit();
    }

    public boolean isInitialized() { return myIsInitialized; }

    protected void doInit() {
    }

    @Override
    protected void doStageAdded() {
        init();
    }

    public void setPressed(boolean value) { myIsPressed = value; }
    public boolean isPressed() { return myIsPressed; }

    /** The touch is over the control: a stand-in touch always is. */
    public boolean isHit() { return true; }

    /** Fades to the alpha; here at once, hidden at 0. */
    public void setTargetAlpha(float value) {
        setAlpha(value);
        setVisible(value > 0);
    }

    public void apply() {
        invalidate();
        validate();
    }

    @Override
    public void setWidth(float v) { super.setWidth(v); actualWidth = v; }
    @Override
    public void setHeight(float v) { super.setHeight(v); actualHeight = v; }

    public float getMinWidth() { return minWidth; }
    public void setMinWidth(float v) { minWidth = v; }
    public float getMinHeight() { return minHeight; }
    public void setMinHeight(float v) { minHeight = v; }
    public float getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(float v) { paddingLeft = v; }
    public float getPaddingRight() { return paddingRight; }
    public void setPaddingRight(float v) { paddingRight = v; }
    public float getPaddingBottom() { return paddingBottom; }
    public void setPaddingBottom(float v) { paddingBottom = v; }
}
