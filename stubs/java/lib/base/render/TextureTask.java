// Stand-in for a GL texture load (the engine is not rebuilt): loads no pixels and finishes on its thread.
package lib.base.render;

import rs.lib.mp.task.Task2;

public class TextureTask extends Task2 {
    @Override
    protected void doStart() {
        getThreadController().post(() -> {
            if (!isFinished()) done();
        });
    }
}
