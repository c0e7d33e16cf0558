// Stand-in for the purchase offer ad (ads and billing are not rebuilt): it loads nothing and is never ready.
package yo.activity;

import rs.lib.mp.task.Task2;

public class PsiTask extends Task2 {
    public PsiTask(Object owner) {
    }

    @Override
    protected void doStart() {
        done();
    }

    public boolean isReady() {
        return false;
    }

    public void show(Runnable then) {
        then.run();
    }
}
