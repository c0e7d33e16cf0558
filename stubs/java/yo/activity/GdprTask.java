// Stand-in for the consent status request (the consent SDK is not rebuilt): it finishes at once with no consent needed.
package yo.activity;

import rs.lib.mp.task.Task2;

public class GdprTask extends Task2 {
    private long startMs;

    public GdprTask(Object context) {
    }

    public long getStartMs() {
        return startMs;
    }

    @Override
    protected void doStart() {
        startMs = System.currentTimeMillis();
        done();
    }
}
