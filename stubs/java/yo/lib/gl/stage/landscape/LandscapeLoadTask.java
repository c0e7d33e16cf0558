// Stand-in for the landscape engine's load task (the engine is not rebuilt): makes the landscape of an id from its info, loads no pictures, and finishes on its thread.
package yo.lib.gl.stage.landscape;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;
import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends Task2 {
    public final YoStage stage;
    public final String landscapeId;
    public Landscape landscape;

    public LandscapeLoadTask(YoStage stage, String landscapeId) {
        this.stage = stage;
        this.landscapeId = landscapeId;
        setName("LandscapeLoadTask, id=" + landscapeId);
    }

    @Override
    protected void doStart() {
        getThreadController().post(() -> {
            if (isFinished()) return;
            if (landscapeId == null) {
                errorFinish(new RsError("error", "landscape id missing"));
                return;
            }
            LandscapeInfoCollection infos = LandscapeInfoCollection.geti();
            LandscapeInfo info = infos.get(landscapeId);
            if (info == null) {
                info = new LandscapeInfo(landscapeId);
                infos.put(info);
            }
            // the manifest the engine reads on load: a landscape not built in is a photo here
            if (!info.hasManifest()) info.setManifest(new LandscapeManifest(null));
            if (!info.isNative()) info.getManifest().setType("picture");
            landscape = new Landscape(info, new LandscapeView(stage, new LandscapeViewInfo()));
            done();
        });
    }
}
