// Stand-in for the GL stage of the app (the engine is not rebuilt): holds the stage model and the current landscape and fires onLandscapeChange when a landscape is shown; nothing is drawn, and its sound pool plays nothing.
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

    private final SoundPool soundPool = new SoundPool();

    /** The sound pool; the stand-in plays no sound. */
    public SoundPool getSoundPool() { return soundPool; }

    /** Plays nothing: keeps the channels it made. */
    public static class SoundPool {
        public final java.util.List<Channel> channels = new java.util.ArrayList<>();

        public Channel createChannel(String name) {
            Channel channel = new Channel(name);
            channels.add(channel);
            return channel;
        }
    }

    /** A sound's channel: holds its name, the pan and volume it is given and whether it was played. */
    public static class Channel {
        public final String name;
        private float pan, volume = 1f;
        private boolean played;

        public Channel(String name) { this.name = name; }

        public float getPan() { return pan; }

        public void setPan(float v) { pan = v; }

        public float getVolume() { return volume; }

        public void setVolume(float v) { volume = v; }

        public boolean isPlayed() { return played; }

        public void play() { played = true; }
    }
}
