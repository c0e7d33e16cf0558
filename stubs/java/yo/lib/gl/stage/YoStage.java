// Stand-in for the GL stage of the app (the engine is not rebuilt): holds the stage model and the current landscape and fires onLandscapeChange; nothing is drawn, there is no sound.
package yo.lib.gl.stage;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModel;

public class YoStage extends DisplayContainer {
    public final Signal<Event> onLandscapeChange = new Signal<>();
    public boolean landscapePreview;
    private final YoStageModel model;
    private Landscape landscape;

    public YoStage(YoStageModel model) {
        this.model = model;
        name = "yostage";
    }

    public YoStageModel getModel() { return model; }

    public Landscape getLandscape() { return landscape; }

    public void setLandscape(Landscape value) {
        if (landscape == value) return;
        if (landscape != null) {
            removeChild(landscape.getView());
            landscape.dispose();
        }
        landscape = value;
        if (value != null) addChildAt(value.getView(), 0);
        onLandscapeChange.dispatch(new Event(Event.CHANGE));
    }

    public void closeLandscape() {
        setLandscape(null);
    }

    /** The sound pool; the stand-in has no sound. */
    public SoundPool getSoundPool() { return null; }

    public interface SoundPool {
        Channel createChannel(String name);
    }

    public interface Channel {
        float getPan();
        void setPan(float v);
        float getVolume();
        void setVolume(float v);
        void play();
    }
}
