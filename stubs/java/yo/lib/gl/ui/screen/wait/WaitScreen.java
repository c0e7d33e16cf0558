// Stand-in for the stage's wait screen (the engine is not rebuilt): shows its page until it fades out, which here happens at once.
package yo.lib.gl.ui.screen.wait;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;

public class WaitScreen extends DisplayContainer {
    public String mediumFontStyle, smallFontStyle, temperatureFontStyle;
    private ProgressWaitPage progressPage;
    private DisplayObject page;

    public interface FinishCallback {
        void onFinish(boolean result);
    }

    public WaitScreen() {
        name = "waitScreen";
    }

    public ProgressWaitPage getProgressPage() { return progressPage; }

    public ProgressWaitPage requestProgressPage() {
        if (progressPage == null) progressPage = new ProgressWaitPage();
        return progressPage;
    }

    public void setPage(DisplayObject value) {
        if (page != null) removeChild(page);
        page = value;
        if (value != null) addChild(value);
    }

    public void fadeOut(FinishCallback callback) {
        setVisible(false);
        callback.onFinish(true);
    }
}
