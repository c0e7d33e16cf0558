// Stand-in for the GL stage of the app (the engine is not rebuilt): holds the stage model and the current landscape and fires onLandscapeChange when a landscape is shown; nothing is drawn, there is no sound.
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
        if (value == null) return;
        addChildAt(value.getView(), 0);
        onLandscapeChange.dispatch(new Event(Event.CHANGE));
    }

    public void closeLandscape() {
        setLandscape(null);
    }

    private final TextureController textureController = new TextureController();

    public TextureController getTextureController() { return textureController; }

    /** The stage's textures: the sky atlas, the overcast texture and their load together. */
    public static class TextureController {
        public final rs.lib.gl.texture.TextureAtlasLoadTask skyAtlasTask = new rs.lib.gl.texture.TextureAtlasLoadTask(null, "sky");
        public final lib.base.render.TextureTask overcastTextureTask = new lib.base.render.TextureTask();

        public rs.lib.mp.task.TaskQueue requestLoadTask() {
            rs.lib.mp.task.TaskQueue queue = new rs.lib.mp.task.TaskQueue();
            if (!skyAtlasTask.isStarted()) queue.add(skyAtlasTask);
            if (!overcastTextureTask.isStarted()) queue.add(overcastTextureTask);
            return queue;
        }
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
