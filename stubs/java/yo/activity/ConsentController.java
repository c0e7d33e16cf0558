// Stand-in for the ads consent flow (the consent SDK is not rebuilt): it asks nothing.
package yo.activity;

public class ConsentController {
    public ConsentController(Object owner) {
    }

    public void start() {
    }

    public void onGdprTaskFinish(GdprTask task) {
    }

    public void dispose() {
    }
}
