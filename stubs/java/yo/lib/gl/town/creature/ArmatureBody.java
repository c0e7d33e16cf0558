// Stand-in for the landscape engine's armature body (the engine is not rebuilt): its display (which counts the colour transforms applied), time scale and change signal.
package yo.lib.gl.town.creature;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.Signal;

public class ArmatureBody {
    public final Signal<Object> onArmatureChange = new Signal<>();
    public final Display display = new Display();
    private float timeScale = 1f;

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float value) { timeScale = value; }

    public void dispose() {
    }

    public static class Display extends DisplayContainer {
        private final float[] colorTransform = new float[20];
        private int applyCount;

        public float[] requestColorTransform() { return colorTransform; }

        /** Counts the applications of the transform; nothing is drawn. */
        public void applyColorTransform() {
            applyCount++;
        }

        public int getApplyCount() { return applyCount; }
    }
}
