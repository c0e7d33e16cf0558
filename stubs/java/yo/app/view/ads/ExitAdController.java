// Stand-in for the exit ad (the ads SDK is not rebuilt): never loaded; its dialog does not open.
package yo.app.view.ads;

public class ExitAdController {
    public ExitAdController(Object owner) {
    }

    public void start() {
    }

    public void openDialog() {
    }

    public void dispose() {
    }
}
